package JP.BrileTec.simpleguiapi.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for SimpleGuiAPI's SimpleGuiDefinition, a replacement written from its callers: what a
 * settings screen shows (title, tabs, entries one a row, controls on 12-column rows, callbacks and
 * the keys of the on/off values), with the entry and control types.
 */
public record SimpleGuiDefinition(String titleKey, List<SimpleGuiTab> tabs, List<SettingEntry> entries,
                                  List<Control> controls, SimpleGuiCallbacks callbacks,
                                  String onValueKey, String offValueKey) {
    public static Builder builder(String titleKey) {
        return new Builder(titleKey);
    }

    public static final class Builder {
        private final String titleKey;
        private final List<SimpleGuiTab> tabs = new ArrayList<>();
        private final List<SettingEntry> entries = new ArrayList<>();
        private final List<Control> controls = new ArrayList<>();
        private SimpleGuiCallbacks callbacks = SimpleGuiCallbacks.of(() -> {
        }, () -> {
        }, () -> {
        });
        private String onValueKey = "options.on";
        private String offValueKey = "options.off";

        private Builder(String titleKey) {
            this.titleKey = titleKey;
        }

        public Builder addTab(SimpleGuiTab tab) {
            tabs.add(tab);
            return this;
        }

        public Builder addEntry(SettingEntry entry) {
            entries.add(entry);
            return this;
        }

        public Builder addControl(Control control) {
            controls.add(control);
            return this;
        }

        public Builder callbacks(SimpleGuiCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder onValueKey(String key) {
            onValueKey = key;
            return this;
        }

        public Builder offValueKey(String key) {
            offValueKey = key;
            return this;
        }

        public SimpleGuiDefinition build() {
            return new SimpleGuiDefinition(titleKey, List.copyOf(tabs), List.copyOf(entries), List.copyOf(controls),
                    callbacks, onValueKey, offValueKey);
        }
    }

    /** One row: its label key, its current value, and what Left (decrement) and Right (increment) do. */
    public abstract static class SettingEntry {
        private final String tabId;
        private final String translationKey;

        protected SettingEntry(String tabId, String translationKey) {
            this.tabId = tabId;
            this.translationKey = translationKey;
        }

        public String tabId() {
            return tabId;
        }

        public String translationKey() {
            return translationKey;
        }

        public boolean isVisible() {
            return true;
        }

        public abstract Component valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey);

        public abstract void increment(boolean largeStep);

        public abstract void decrement(boolean largeStep);
    }

    /** A key mapping; Enter on it makes the screen capture the next key for it. */
    public static final class KeyBindSetting extends SettingEntry {
        private final KeyMapping mapping;

        public KeyBindSetting(String tabId, String translationKey, KeyMapping mapping) {
            super(tabId, translationKey);
            this.mapping = mapping;
        }

        /** Binds the mapping to a key code and rebuilds the game's key lookup. */
        public void bind(int keyCode) {
            mapping.setKeyCode(keyCode);
            KeyMapping.resetMapping();
        }

        @Override
        public Component valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return capturingKey ? Component.translatable("simpleguiapi.key.capture") : mapping.getTranslatedKeyMessage();
        }

        @Override
        public void increment(boolean largeStep) {
        }

        @Override
        public void decrement(boolean largeStep) {
        }
    }

    /** A number within min..max shown with a format; the step follows the format's decimals (1, 0.1, else 0.05), Shift moves 5 steps. */
    public static final class DoubleSetting extends SettingEntry {
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final double min;
        private final double max;
        private final String format;
        private final double step;

        public DoubleSetting(String tabId, String translationKey, DoubleSupplier getter, DoubleConsumer setter,
                             double defaultValue, double min, double max, String format) {
            super(tabId, translationKey);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.format = format;
            int dot = format.indexOf("%.");
            int decimals = dot < 0 || dot + 2 >= format.length() ? 0 : Character.digit(format.charAt(dot + 2), 10);
            this.step = decimals <= 0 ? 1.0D : decimals == 1 ? 0.1D : 0.05D;
        }

        @Override
        public Component valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return Component.literal(String.format(Locale.ROOT, format, getter.getAsDouble()));
        }

        @Override
        public void increment(boolean largeStep) {
            move(largeStep ? 5 : 1);
        }

        @Override
        public void decrement(boolean largeStep) {
            move(largeStep ? -5 : -1);
        }

        private void move(int steps) {
            double value = Math.round(getter.getAsDouble() / step + steps) * step;
            setter.accept(Math.max(min, Math.min(max, value)));
        }
    }

    /** On or off, shown with the definition's on/off value keys; every change toggles it. */
    public static final class BooleanSetting extends SettingEntry {
        private final BooleanSupplier getter;
        private final Consumer<Boolean> setter;

        public BooleanSetting(String tabId, String translationKey, BooleanSupplier getter, Consumer<Boolean> setter) {
            super(tabId, translationKey);
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public Component valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return tr.tr(getter.getAsBoolean() ? definition.onValueKey() : definition.offValueKey());
        }

        @Override
        public void increment(boolean largeStep) {
            setter.accept(!getter.getAsBoolean());
        }

        @Override
        public void decrement(boolean largeStep) {
            increment(largeStep);
        }
    }

    /** One of a list of values, cycled in the list's order. */
    public static final class EnumSetting<T> extends SettingEntry {
        private final Supplier<T> getter;
        private final Consumer<T> setter;
        private final List<T> values;
        private final Function<T, Component> formatter;

        public EnumSetting(String tabId, String translationKey, Supplier<T> getter, Consumer<T> setter, List<T> values,
                           Function<T, Component> formatter) {
            super(tabId, translationKey);
            this.getter = getter;
            this.setter = setter;
            this.values = List.copyOf(values);
            this.formatter = formatter;
        }

        @Override
        public Component valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return formatter.apply(getter.get());
        }

        @Override
        public void increment(boolean largeStep) {
            cycle(1);
        }

        @Override
        public void decrement(boolean largeStep) {
            cycle(-1);
        }

        private void cycle(int delta) {
            int index = values.indexOf(getter.get());
            setter.accept(values.get(index < 0 ? (delta > 0 ? 0 : values.size() - 1) : Math.floorMod(index + delta, values.size())));
        }
    }

    /** A colour (AARRGGBB, or RRGGBB when alpha is false), set by typing its hex digits. */
    public static final class ColorSetting extends SettingEntry {
        private final IntSupplier getter;
        private final IntConsumer setter;
        private final boolean alpha;

        public ColorSetting(String tabId, String translationKey, IntSupplier getter, IntConsumer setter, boolean alpha) {
            super(tabId, translationKey);
            this.getter = getter;
            this.setter = setter;
            this.alpha = alpha;
        }

        /** How many hex digits make a value. */
        public int digits() {
            return alpha ? 8 : 6;
        }

        /** Sets the colour from a complete hex value; without alpha it is opaque. */
        public void apply(String hex) {
            setter.accept((int) Long.parseLong(hex, 16) | (alpha ? 0 : 0xFF000000));
        }

        @Override
        public Component valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            int value = getter.getAsInt();
            return Component.literal(alpha ? String.format("#%08X", value) : String.format("#%06X", value & 0xFFFFFF));
        }

        @Override
        public void increment(boolean largeStep) {
        }

        @Override
        public void decrement(boolean largeStep) {
        }
    }

    /** What addControl takes: a control of a tab, its width in columns of a 12-column row, and its label. */
    public sealed interface Control permits ButtonControl, TextFieldControl {
        String tabId();

        int width();

        Supplier<Component> label();
    }

    /** A button; Enter runs its action while it is enabled. */
    public record ButtonControl(String tabId, String id, int width, Supplier<Component> label, Runnable action,
                                BooleanSupplier enabled) implements Control {
        public ButtonControl(String tabId, String id, int width, Supplier<Component> label, Runnable action) {
            this(tabId, id, width, label, action, () -> true);
        }
    }

    /**
     * A text field edited by typing, up to maxLength characters; a live field gets every change at
     * once, another one when Enter is pressed or the selection leaves it.
     */
    public record TextFieldControl(String tabId, String id, int width, Supplier<Component> label,
                                   Supplier<Component> placeholder, Supplier<String> getter, Consumer<String> setter,
                                   int maxLength, boolean live) implements Control {
    }
}
