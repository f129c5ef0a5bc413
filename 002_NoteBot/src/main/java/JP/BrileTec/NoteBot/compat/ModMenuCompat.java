/*
 * Gives Mod Menu a config screen factory that builds a NoteBotSimpleGuiScreen, passing the parent
 * screen to its constructor.
 */
package JP.BrileTec.NoteBot.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return NoteBotSimpleGuiScreen::new;
    }
}
