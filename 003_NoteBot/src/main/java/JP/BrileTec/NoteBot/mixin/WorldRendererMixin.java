/*
 * Hooks the start of class_761.method_22710 so that NoteBotController can draw into the world. The
 * drawing runs inside an AutoCloseable scope opened from the renderer, which is closed afterwards
 * in every case.
 */
package JP.BrileTec.NoteBot.mixin;

import JP.BrileTec.NoteBot.notebot.NoteBotController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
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
        // Nothing is opened or drawn while either client field is null.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        AutoCloseable gizmos = notebot$collectPerFrameGizmos((class_761) (Object) this);
        try {
            NoteBotController.get().renderWorld(client);
        } finally {
            // Closed in finally so the scope ends even when renderWorld throws.
            notebot$closeQuietly(gizmos);
        }
    }

    private static AutoCloseable notebot$collectPerFrameGizmos(class_761 renderer) {
        try {
            return renderer.method_75414();
        } catch (LinkageError ignored) {
            // When method_75414 is missing at runtime, a no-op closeable keeps the try/finally
            // path unchanged.
            return () -> {
            };
        }
    }

    private static void notebot$closeQuietly(AutoCloseable closeable) {
        try {
            // Close failures are swallowed so they cannot escape into the render call.
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
