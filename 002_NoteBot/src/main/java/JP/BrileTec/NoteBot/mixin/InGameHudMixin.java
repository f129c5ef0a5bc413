/*
 * Hooks the end of method_1753 on class_329 so the controller draws its HUD after that method has
 * drawn everything else.
 */
package JP.BrileTec.NoteBot.mixin;

import JP.BrileTec.NoteBot.notebot.NoteBotController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Inject(method = "method_1753", at = @At("TAIL"))
    private void notebot$render(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        // The controller receives the same class_332 object and the client from method_1551.
        NoteBotController.get().renderHud(graphics, class_310.method_1551());
    }
}
