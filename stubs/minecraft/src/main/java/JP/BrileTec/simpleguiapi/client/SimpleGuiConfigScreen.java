package JP.BrileTec.simpleguiapi.client;

import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.ButtonControl;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.ColorSetting;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.Control;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.KeyBindSetting;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.SettingEntry;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.TextFieldControl;
import JP.BrileTec.simpleguiapi.api.SimpleGuiTab;
import JP.BrileTec.simpleguiapi.api.TranslationResolver;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for SimpleGuiAPI's SimpleGuiConfigScreen, a replacement written from its callers: a
 * keyboard-driven settings screen built from a SimpleGuiDefinition. Tab/Shift+Tab change tab, Up/Down
 * select, Left/Right (Shift: large step) change the selected entry, Enter presses a button, captures
 * a key for a key binding or changes an entry, typing and Backspace edit a text field or a colour,
 * the footer's Reset and Restore run those callbacks, and Escape saves and returns to the parent.
 */
public class SimpleGuiConfigScreen extends Screen {
    private static final int COLUMNS = 12;
    private static final int LINE = 12;
    private static final int TOP = 36;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFA0A0A0;
    private static final int SELECTED = 0xFFFFFF55;
    private static final int VALUE = 0xFF55FFFF;

    private final Screen parent;
    private final SimpleGuiDefinition definition;
    private final TranslationResolver tr;
    private final List<Object> footer;
    private int tab;
    private int selected;
    private int scroll;
    private KeyBindSetting capturing;
    private TextFieldControl editing;
    private String text = "";
    private ColorSetting hexTarget;
    private String hex = "";

    public SimpleGuiConfigScreen(Screen parent, SimpleGuiDefinition definition, TranslationResolver tr) {
        super(tr.tr(definition.titleKey()));
        this.parent = parent;
        this.definition = definition;
        this.tr = tr;
        this.footer = List.of(
                new ButtonControl("", "reset", 6, () -> Component.translatable("simpleguiapi.footer.reset"), definition.callbacks().reset()),
                new ButtonControl("", "restore", 6, () -> Component.translatable("simpleguiapi.footer.restore"), definition.callbacks().restore()));
    }

    public Screen parentScreen() {
        return parent;
    }

    /** The selected tab's drawn lines: its controls on 12-column lines, then its visible entries one a line. */
    private List<List<Object>> lines() {
        SimpleGuiTab shown = definition.tabs().isEmpty() ? null : definition.tabs().get(tab);
        List<List<Object>> lines = new ArrayList<>();
        List<Object> line = null;
        int used = 0;
        for (Control control : definition.controls()) {
            if (shown != null && !shown.all() && !shown.id().equals(control.tabId())) {
                continue;
            }
            if (line == null || used + control.width() > COLUMNS || !((Control) line.get(0)).tabId().equals(control.tabId())) {
                lines.add(line = new ArrayList<>());
                used = 0;
            }
            line.add(control);
            used += control.width();
        }
        for (SettingEntry entry : definition.entries()) {
            if ((shown == null || shown.all() || shown.id().equals(entry.tabId())) && entry.isVisible()) {
                lines.add(List.of(entry));
            }
        }
        return lines;
    }

    /** Every selectable item of the selected tab, the footer's last. */
    private List<Object> items() {
        List<Object> items = new ArrayList<>();
        lines().forEach(items::addAll);
        items.addAll(footer);
        return items;
    }

    private Object selectedItem() {
        List<Object> items = items();
        selected = Math.max(0, Math.min(selected, items.size() - 1));
        return items.get(selected);
    }

    /** Ends any edit: a text field being edited gets its value, a partly typed colour is dropped. */
    private void endEdit() {
        if (editing != null) {
            editing.setter().accept(text);
            editing = null;
        }
        hexTarget = null;
        hex = "";
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Object current = selectedItem();
        String titleText = title.getString();
        graphics.drawString(font, titleText, (width - font.width(titleText)) / 2, 6, WHITE);
        int x = 8;
        for (int i = 0; i < definition.tabs().size(); i++) {
            String label = tr.tr(definition.tabs().get(i).translationKey()).getString();
            label = i == tab ? "[" + label + "]" : label;
            graphics.drawString(font, label, x, 20, i == tab ? SELECTED : GRAY);
            x += font.width(label) + 8;
        }
        List<List<Object>> lines = lines();
        int rows = Math.max(1, (height - TOP - 24) / LINE);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(current)) {
                scroll = Math.max(Math.min(scroll, i), i - rows + 1);
            }
        }
        scroll = Math.max(0, Math.min(scroll, lines.size() - rows));
        for (int i = 0; i < rows && scroll + i < lines.size(); i++) {
            drawLine(graphics, lines.get(scroll + i), TOP + i * LINE, current);
        }
        drawLine(graphics, footer, height - 20, current);
    }

    private void drawLine(GuiGraphics graphics, List<Object> line, int y, Object current) {
        int columnWidth = (width - 16) / COLUMNS;
        int column = 0;
        for (Object item : line) {
            String marker = item == current ? "> " : "";
            if (item instanceof SettingEntry entry) {
                String label = font.plainSubstrByWidth(marker + tr.tr(entry.translationKey()).getString(), width / 2 - 16);
                graphics.drawString(font, label, 8, y, item == current ? SELECTED : WHITE);
                String value = item == hexTarget && !hex.isEmpty() ? "#" + hex + "_"
                        : entry.valueText(tr, definition, item == capturing).getString();
                graphics.drawString(font, font.plainSubstrByWidth(value, width / 2 - 8), width / 2, y, VALUE);
                continue;
            }
            Control control = (Control) item;
            String label = control.label().get().getString();
            int color = item == current ? SELECTED : WHITE;
            String shown;
            if (control instanceof ButtonControl button) {
                boolean enabled = button.enabled().getAsBoolean();
                shown = enabled ? "[" + label + "]" : Component.translatable("simpleguiapi.button.disabled", label).getString();
                color = enabled ? color : GRAY;
            } else {
                TextFieldControl field = (TextFieldControl) control;
                String value = item == editing ? text : field.getter().get();
                shown = label + ": " + (value.isEmpty() && item != current ? field.placeholder().get().getString()
                        : value + (item == current ? "_" : ""));
            }
            graphics.drawString(font, font.plainSubstrByWidth(marker + shown, control.width() * columnWidth - 2),
                    8 + column * columnWidth, y, color);
            column += control.width();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (capturing != null) {
            if (!event.isEscape()) {
                capturing.bind(event.key());
            }
            capturing = null;
            return true;
        }
        if (event.isEscape()) {
            onClose();
            return true;
        }
        int size = items().size();
        Object current = selectedItem();
        if (event.isCycleFocus() && !definition.tabs().isEmpty()) {
            endEdit();
            tab = Math.floorMod(tab + (event.hasShiftDown() ? -1 : 1), definition.tabs().size());
            selected = 0;
            scroll = 0;
        } else if (event.isUp() || event.isDown()) {
            endEdit();
            selected = Math.floorMod(selected + (event.isUp() ? -1 : 1), size);
        } else if ((event.isLeft() || event.isRight()) && current instanceof SettingEntry entry) {
            if (event.isRight()) {
                entry.increment(event.hasShiftDown());
            } else {
                entry.decrement(event.hasShiftDown());
            }
        } else if (event.isConfirmation()) {
            endEdit();
            if (current instanceof ButtonControl button) {
                if (button.enabled().getAsBoolean()) {
                    button.action().run();
                }
            } else if (current instanceof KeyBindSetting keyBind) {
                capturing = keyBind;
            } else if (current instanceof SettingEntry entry) {
                entry.increment(false);
            }
        } else if (event.isBackspace() && current instanceof TextFieldControl field) {
            editText(field, null);
        } else if (event.isBackspace() && current instanceof ColorSetting && !hex.isEmpty()) {
            hex = hex.substring(0, hex.length() - 1);
        } else {
            return super.keyPressed(event);
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        Object current = selectedItem();
        int codepoint = event.codepoint();
        if (current instanceof TextFieldControl field && codepoint >= ' ' && codepoint != 127) {
            editText(field, Character.toString(codepoint));
            return true;
        }
        if (current instanceof ColorSetting color && "0123456789abcdefABCDEF".indexOf(codepoint) >= 0) {
            hexTarget = color;
            hex += Character.toUpperCase((char) codepoint);
            if (hex.length() >= color.digits()) {
                color.apply(hex);
                hex = "";
            }
            return true;
        }
        return super.charTyped(event);
    }

    /** Adds typed text to a field (up to its maximum length), or removes its last character when typed is null. */
    private void editText(TextFieldControl field, String typed) {
        if (editing != field) {
            endEdit();
            editing = field;
            text = field.getter().get();
        }
        if (typed == null) {
            text = text.isEmpty() ? text : text.substring(0, text.offsetByCodePoints(text.length(), -1));
        } else if (text.codePointCount(0, text.length()) < field.maxLength()) {
            text += typed;
        }
        if (field.live()) {
            field.setter().accept(text);
        }
    }

    @Override
    public void onClose() {
        endEdit();
        definition.callbacks().save().run();
        minecraft.setScreen(parent);
    }
}
