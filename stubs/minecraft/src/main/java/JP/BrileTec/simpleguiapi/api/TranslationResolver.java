package JP.BrileTec.simpleguiapi.api;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for SimpleGuiAPI's TranslationResolver, a replacement written from its callers: turns a
 * definition's translation key into the text shown.
 */
@FunctionalInterface
public interface TranslationResolver {
    Component tr(String key);
}
