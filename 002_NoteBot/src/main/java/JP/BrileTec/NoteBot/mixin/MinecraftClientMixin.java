/*
 * Calls the controller's onTick at the end of each run of method_1574 on class_310, passing that
 * client.
 */
package JP.BrileTec.NoteBot.mixin;

import JP.BrileTec.NoteBot.notebot.NoteBotController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    @Inject(method = "method_1574", at = @At("TAIL"))
    private void notebot$tick(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype of class_310,
        // though at runtime this is the target instance.
        NoteBotController.get().onTick((class_310) (Object) this);
    }
}
