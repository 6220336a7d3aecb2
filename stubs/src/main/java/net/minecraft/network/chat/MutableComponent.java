// Stand-in for Minecraft's MutableComponent (a literal or translatable text, style and siblings); not the game's code.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

/**
 * Translatable text is looked up and split again on every visit, while Minecraft caches the split
 * per language; a stray '%' that forms no placeholder, as in "%s at 50% off", stays as plain text
 * after the argument here, while Minecraft falls back to the whole raw translation.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d{1,9})\\$)?([A-Za-z%]|$)");
    private final String text; // null for a translatable component
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component component) {
        siblings.add(component);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style.applyTo(this.style));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style merged = style.applyTo(parent);
        List<Object> parts = text != null ? List.of(text) : translated();
        for (Object part : parts) {
            String plain = part instanceof Component ? null : String.valueOf(part);
            Optional<T> r = plain == null ? ((Component) part).visit(consumer, merged)
                    : plain.isEmpty() ? Optional.empty() : consumer.accept(merged, plain);
            if (r.isPresent()) return r;
        }
        for (Component sibling : siblings) {
            Optional<T> r = sibling.visit(consumer, merged);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** The translation split into text pieces and args; the raw translation if its placeholders are bad. */
    private List<Object> translated() {
        String format = Language.getInstance().getOrDefault(key);
        List<Object> out = new ArrayList<>();
        Matcher m = FORMAT.matcher(format);
        int last = 0, next = 0;
        while (m.find()) {
            out.add(format.substring(last, m.start()));
            last = m.end();
            if (m.group(2).equals("%") && m.group(1) == null) {
                out.add("%");
                continue;
            }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!m.group(2).equals("s") || i < 0 || i >= args.length) return List.of(format);
            out.add(args[i]);
        }
        out.add(format.substring(last));
        return out;
    }
}
