package dev.valvario.tag;

import dev.valvario.data.Tier;

/**
 * ARGB colors for tiers by number and position, with a grayed variant for retired tiers.
 */
public final class TierColors {
   /** {H, M, other} color per tier 1-6 */
   private static final int[][] SHADES = {
      {0xFFFFC93C, 0xFFF5BC3A, 0xFFE8A93A},
      {0xFFE4EAF1, 0xFFCDD5DE, 0xFFB5BFCA},
      {0xFFF08A4B, 0xFFDE7A3F, 0xFFC96C36},
      {0xFF6EDBC3, 0xFF57C7AF, 0xFF45B19B},
      {0xFF8EA6F5, 0xFF7B92E3, 0xFF6A80CF},
      {0xFFB59BF0, 0xFFA087DC, 0xFF8D76C7},
   };

   private static final int DARK_TEXT = 0xFF14161A;
   private static final int LIGHT_TEXT = 0xFFFFFFFF;

   private TierColors() {}

   /** color of a tier's position */
   public static int of(Tier tier) {
      // The tier number is clamped to rows 1-6: zero or negative uses row 1, and anything above 6
      // uses row 6.
      int[] row = SHADES[Math.max(0, Math.min(tier.number(), SHADES.length) - 1)];
      int c = switch (tier.position()) {
         case 'H' -> row[0];
         case 'M' -> row[1];
         // 'L' and any other position share the third column, unlike badges, which give them
         // separate glyphs.
         default -> row[2];
      };
      // retired: desaturate toward gray so it reads as inactive
      return tier.retired() ? mix(c, 0xFF7C828C, 0.55f) : c;
   }

   /** readable text color (dark or white) for use on the tier's color */
   public static int textOn(Tier tier) {
      int c = of(tier);
      // These are the Rec. 601 luma weights. Colors brighter than 0.6 get dark text.
      float lum = (0.299f * ((c >> 16) & 0xFF) + 0.587f * ((c >> 8) & 0xFF) + 0.114f * (c & 0xFF)) / 255f;
      return lum > 0.6f ? DARK_TEXT : LIGHT_TEXT;
   }

   static int mix(int a, int b, float t) {
      int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
      int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
      int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
      // The result is always fully opaque; the alpha of both inputs is ignored.
      return 0xFF000000 | (r << 16) | (g << 8) | bl;
   }
}
