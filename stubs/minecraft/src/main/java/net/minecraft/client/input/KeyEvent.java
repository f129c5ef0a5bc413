package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Stand-in for Minecraft's key press event; the codes are compared with the running version's.
 */
public record KeyEvent(int key, int modifiers) {
    public boolean isEscape() {
        return is("escape");
    }

    /**
     * Only Enter counts; the game's check also accepts keypad Enter.
     */
    public boolean isConfirmation() {
        return is("enter");
    }

    public boolean isCycleFocus() {
        return is("tab");
    }

    public boolean isUp() {
        return is("up");
    }

    public boolean isDown() {
        return is("down");
    }

    public boolean isLeft() {
        return is("left");
    }

    public boolean isRight() {
        return is("right");
    }

    public boolean isBackspace() {
        return is("backspace");
    }

    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    private boolean is(String name) {
        return key == InputConstants.key(name);
    }
}
