/*
 * Draws anti-aliased shapes as runs of axis-aligned fills on a ShapeBatch, working in whole pixels
 * after rounding the float bounds. The rounded rect and ring paint their straight middle band with
 * one gradient fill, then walk the corner rows, using cornerCoverage as per-pixel alpha and
 * mirroring each row left/right and top/bottom. The gradient colour for any row comes from
 * rowColor at that row's centre. The shadow is built from stacked roundedRect calls, and the
 * triangle from per-row spans with one fractional end pixel. No state is kept between calls.
 */
package dev.valvario.ui;

/**
 * Anti-aliased shape primitives (rounded rects, rings, shadows, triangles) drawn
 * through a {@link ShapeBatch}.
 */
final class Paint {

    private Paint() {}

    // ---- colour ----

    /** Multiply a colour's alpha by a 0..1 factor. */
    static int alpha(int argb, float mul) {
        // The multiplier is clamped to 0..1, and only the top byte changes: 0x80FFFFFF at 0.5
        // gives alpha round(128 * 0.5) = 64.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, mul)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear blend between two colours; t 0 is `a`, 1 is `b`. */
    static int lerpColor(int a, int b, float t) {
        // Alpha is read with an unsigned shift; the masks make the signed shifts equivalent for
        // the colour channels. Halfway between 0 and 255 gives round(127.5) = 128.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF, aa = (a >>> 24) & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF, ba = (b >>> 24) & 0xFF;
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        int al = Math.round(aa + (ba - aa) * t);
        return (al << 24) | (r << 16) | (g << 8) | bl;
    }

    // ---- anti-aliased clips ----

    /** Quarter-circle clip: how much of an 'i,j' corner cell is inside the arc. */
    static float cornerCoverage(int i, int j, float r) {
        // The arc centre sits r cells in from the corner, and dx and dy drop to zero once the cell
        // centre passes it. Coverage ramps over one pixel at distance r: with r = 4, cell (0,0)
        // gives d ≈ 4.95 and coverage 0, while cell (3,3) gives d ≈ 0.71 and coverage 1.
        float dx = Math.max(r - (i + 0.5f), 0f);
        float dy = Math.max(r - (j + 0.5f), 0f);
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        return Math.max(0f, Math.min(1f, r - d + 0.5f));
    }

    /** A pixel-perfect rounded rect. Body is solid; the rim rows are alpha-weighted. */
    static void roundedRect(ShapeBatch g, float x, float y, float w, float h, float radius, int argb) {
        roundedRect(g, x, y, w, h, radius, argb, argb);
    }

    /** A pixel-perfect rounded rect with a vertical gradient (top colour to bottom colour). */
    static void roundedRect(ShapeBatch g, float x, float y, float w, float h, float radius,
                            int top, int bottom) {
        int x0 = Math.round(x), y0 = Math.round(y);
        int x1 = Math.round(x + w), y1 = Math.round(y + h);
        int pw = x1 - x0, ph = y1 - y0;
        // Nothing is drawn when the alpha of both colours is zero.
        if (pw <= 0 || ph <= 0 || (top | bottom) >>> 24 == 0) return;
        // Capping the radius at half the shorter side keeps opposite corners from overlapping.
        float r = Math.max(0f, Math.min(radius, Math.min(pw, ph) / 2f));
        int rc = (int) Math.ceil(r);

        // The straight band between the corner rows is a single fill, with the gradient colours
        // taken at its top and bottom edges.
        if (ph - rc * 2 > 0)
            g.fill(x0, y0 + rc, x1, y1 - rc, rowColor(top, bottom, rc, ph), rowColor(top, bottom, ph - rc, ph));

        // Each corner row is drawn at the top and mirrored at the bottom; on very short shapes the
        // pair meets (by == ty), so it is drawn once, or the pair crosses, which ends the loop.
        for (int j = 0; j < rc; j++) {
            int ty = y0 + j, by = y1 - 1 - j;
            if (by < ty) break;
            // Count the partially covered pixels at the start of this corner row.
            int solid = 0;
            while (solid <= rc && cornerCoverage(solid, j, r) < 1f) solid++;
            paintRow(g, x0, x1, ty, solid, j, r, pw, rowColor(top, bottom, j + 0.5f, ph));
            if (by != ty)
                paintRow(g, x0, x1, by, solid, j, r, pw, rowColor(top, bottom, ph - j - 0.5f, ph));
        }
    }

    private static void paintRow(ShapeBatch g, int x0, int x1, int y, int solid, int j, float r, int pw,
                                  int color) {
        // Stopping at pw / 2 keeps the mirrored left and right pixels from overlapping on narrow
        // shapes.
        for (int i = 0; i < solid && i < pw / 2; i++) {
            float cov = cornerCoverage(i, j, r);
            if (cov <= 0f) continue;
            int c = alpha(color, cov);
            pixel(g, x0 + i, y, c);
            pixel(g, x1 - 1 - i, y, c);
        }
        if (x0 + solid < x1 - solid) g.fill(x0 + solid, y, x1 - solid, y + 1, color);
    }

    /** A rounded ring: the hollow inside of the rounded rect is left untouched. */
    static void roundedRing(ShapeBatch g, float x, float y, float w, float h, float radius,
                            float thickness, int top, int bottom) {
        int x0 = Math.round(x), y0 = Math.round(y);
        int x1 = Math.round(x + w), y1 = Math.round(y + h);
        int pw = x1 - x0, ph = y1 - y0;
        if (pw <= 0 || ph <= 0 || (top | bottom) >>> 24 == 0) return;
        float r = Math.max(0f, Math.min(radius, Math.min(pw, ph) / 2f));
        int rc = (int) Math.ceil(r);
        int t = Math.max(1, Math.round(thickness));
        float inner = Math.max(0f, r - t);

        if (ph - rc * 2 > 0) {
            int ct = rowColor(top, bottom, rc, ph), cb = rowColor(top, bottom, ph - rc, ph);
            g.fill(x0, y0 + rc, x0 + t, y1 - rc, ct, cb);
            g.fill(x1 - t, y0 + rc, x1, y1 - rc, ct, cb);
        }

        for (int j = 0; j < rc; j++) {
            int ty = y0 + j, by = y1 - 1 - j;
            if (by < ty) break;
            int ct = rowColor(top, bottom, j + 0.5f, ph), cb = rowColor(top, bottom, ph - j - 0.5f, ph);
            for (int i = 0; i < rc && i < pw / 2; i++) {
                float outer = cornerCoverage(i, j, r);
                float in = (i >= t && j >= t) ? cornerCoverage(i - t, j - t, inner) : 0f;
                float cov = outer - in;
                if (cov <= 0f) continue;
                pixel(g, x0 + i, ty, alpha(ct, cov));
                pixel(g, x1 - 1 - i, ty, alpha(ct, cov));
                if (by != ty) {
                    pixel(g, x0 + i, by, alpha(cb, cov));
                    pixel(g, x1 - 1 - i, by, alpha(cb, cov));
                }
            }
            // Solid top and bottom edges are drawn only for the first t rows, which leaves the
            // middle hollow.
            if (j < t && x0 + rc < x1 - rc) {
                g.fill(x0 + rc, ty, x1 - rc, ty + 1, ct);
                if (by != ty) g.fill(x0 + rc, by, x1 - rc, by + 1, cb);
            }
        }
    }

    /** A cheap drop shadow: stacked, widening soft rounded rects. */
    static void shadow(ShapeBatch g, float x, float y, float w, float h, float radius, float spread,
                       float strength) {
        // Each of the round(spread) layers gets an equal share of strength as black alpha and
        // grows by k on every side. Layers are drawn widest first and overlap, so the shadow
        // darkens toward the centre. For example, spread 4 and strength 0.4 give 4 layers of alpha
        // 26 each.
        int layers = Math.max(1, Math.round(spread));
        if (strength <= 0f || layers <= 0) return;
        float perLayer = strength / layers;
        for (int k = layers; k >= 1; k--) {
            int a = Math.max(1, Math.round(255 * perLayer));
            roundedRect(g, x - k, y - k + spread * 0.15f, w + k * 2, h + k * 2, radius + k, a << 24);
        }
    }

    /** A filled triangle spanning w x h: a point at the end, the full height at the other side. */
    static void triangle(ShapeBatch g, float x, float y, float w, float h, boolean pointLeft, int argb) {
        // t is 1 at the middle and falls linearly to 0 at the top and bottom edges. With y 0, h 10
        // and w 8, row 4 gives t 0.9 and len 7.2, so 7 solid pixels plus one at 20% alpha.
        int rowStart = (int) Math.floor(y), rowEnd = (int) Math.ceil(y + h);
        float mid = y + h / 2f;
        for (int row = rowStart; row < rowEnd; row++) {
            float t = 1f - Math.abs(row + 0.5f - mid) / (h / 2f);
            if (t <= 0f) continue;
            float len = w * t;
            int full = (int) len;
            float frac = len - full;
            if (pointLeft) {
                int right = Math.round(x + w);
                if (full > 0) g.fill(right - full, row, right, row + 1, argb);
                if (frac > 0.02f) pixel(g, right - full - 1, row, alpha(argb, frac));
            } else {
                int left = Math.round(x);
                if (full > 0) g.fill(left, row, left + full, row + 1, argb);
                if (frac > 0.02f) pixel(g, left + full, row, alpha(argb, frac));
            }
        }
    }

    private static int rowColor(int top, int bottom, float row, int height) {
        // The row's fraction of the height is clamped to 0..1, and a flat colour skips the blend.
        return top == bottom ? top : lerpColor(top, bottom, Math.max(0f, Math.min(1f, row / height)));
    }

    private static void pixel(ShapeBatch g, int x, int y, int argb) {
        // Fully transparent pixels are skipped rather than sent as fills.
        if (argb >>> 24 != 0) g.fill(x, y, x + 1, y + 1, argb);
    }
}
