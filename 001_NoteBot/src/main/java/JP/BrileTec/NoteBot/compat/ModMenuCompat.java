/*
 * Gives Mod Menu a config screen factory that builds a NoteBotSimpleGuiScreen from the parent
 * screen.
 */
package JP.BrileTec.NoteBot.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return NoteBotSimpleGuiScreen::new;
    }
}
