/*
 * At the start of method_22710 on class_761, runs the controller's world rendering inside a scope
 * opened by method_75414. Try-with-resources closes that scope whether renderWorld returns or
 * throws.
 */
package JP.BrileTec.NoteBot.mixin;

import JP.BrileTec.NoteBot.notebot.NoteBotController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12180;
import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class WorldRendererMixin {
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void notebot$collectGizmos(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // The controller is only asked to render when both field_1687 and field_1724 are present.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        // The variable is never read; the try block exists only so the scope is closed afterwards.
        try (class_12180.class_12181 unused = ((class_761)(Object)this).method_75414()) {
            NoteBotController.get().renderWorld(client);
        }
    }

}
