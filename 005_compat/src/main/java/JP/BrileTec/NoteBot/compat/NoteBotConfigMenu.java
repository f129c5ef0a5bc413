/*
 * Hands Mod Menu a factory that opens NoteBotSimpleGuiScreen as this mod's config screen.
 */
package JP.BrileTec.NoteBot.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * NoteBot の設定画面を Mod Menu に登録する。
 */
public final class NoteBotConfigMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes the parent screen, so the constructor must accept it.
        return NoteBotSimpleGuiScreen::new;
    }
}
