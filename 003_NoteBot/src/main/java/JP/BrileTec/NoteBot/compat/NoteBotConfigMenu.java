/*
 * Gives Mod Menu the NoteBotSimpleGuiScreen constructor as the factory for this mod's config
 * screen.
 */
package JP.BrileTec.NoteBot.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class NoteBotConfigMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return NoteBotSimpleGuiScreen::new;
    }
}
