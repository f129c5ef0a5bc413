package net.minecraft.core;

/**
 * Stand-in for Minecraft's registry holder: a direct reference to a value.
 */
public final class Holder<T> {
    private final T value;

    private Holder(T value) {
        this.value = value;
    }

    public static <T> Holder<T> direct(T value) {
        return new Holder<>(value);
    }

    public T value() {
        return value;
    }
}
