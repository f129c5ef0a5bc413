package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's chat component: literal or translated text, resolved by {@link #getString()}.
 */
public interface Component {
    String getString();

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }
}
