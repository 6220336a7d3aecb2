// Stand-in for Minecraft's CycleButton: a button that steps through values, shown as "label: value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> name;
    private final OnValueChange<T> onChange;
    private int index;

    private CycleButton(int x, int y, int w, int h, Component label, Builder<T> b, OnValueChange<T> onChange) {
        super(x, y, w, h, label);
        this.label = label;
        this.values = b.values;
        this.name = b.name;
        this.onChange = onChange;
        this.index = Math.max(0, values.indexOf(b.initial));
        update();
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<>(v -> Component.literal(v ? "ON" : "OFF"), initial, List.of(true, false));
    }

    public static <T> Builder<T> builder(Function<T, Component> name, T initial) {
        // Only the initial value is listed, so clicking never changes it. Minecraft's builder adds
        // further values through withValues, which this stub lacks.
        return new Builder<>(name, initial, List.of(initial));
    }

    public T getValue() {
        return values.get(index);
    }

    private void update() {
        setMessage(Component.empty().append(label).append(": ").append(name.apply(getValue())));
    }

    @Override
    public void onClick() {
        // Always steps forward and wraps past the last value. Minecraft steps backward when Shift
        // is held.
        index = (index + 1) % values.size();
        update();
        onChange.onValueChange(this, getValue());
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> name;
        private final T initial;
        private final List<T> values;

        Builder(Function<T, Component> name, T initial, List<T> values) {
            this.name = name;
            this.initial = initial;
            this.values = values;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            return this; // tooltips are not shown
        }

        public CycleButton<T> create(int x, int y, int w, int h, Component label, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, w, h, label, this, onChange);
        }
    }
}
