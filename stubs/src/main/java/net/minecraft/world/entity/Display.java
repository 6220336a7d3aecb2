// Stand-in for Minecraft's display entities: a text display that splits its text into cached lines.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Display extends Entity {
    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int lineWidth = 200;
        private CachedInfo clientDisplayCache;

        public void setText(Component text) {
            this.text = text;
            clientDisplayCache = null;
        }

        public Component getText() {
            return text;
        }

        /** The split lines, built once and kept until the text changes. */
        public CachedInfo cacheDisplay(LineSplitter splitter) {
            if (clientDisplayCache == null) clientDisplayCache = splitter.split(text, lineWidth);
            return clientDisplayCache;
        }

        public record CachedInfo(List<CachedLine> lines, int width) {}

        public record CachedLine(FormattedCharSequence contents, int width) {}

        @FunctionalInterface
        public interface LineSplitter {
            CachedInfo split(Component text, int lineWidth);
        }
    }
}
