package net.minecraft.client.gui.components;

/**
 * Stand-in for Minecraft's text field: its value.
 */
public class EditBox {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
