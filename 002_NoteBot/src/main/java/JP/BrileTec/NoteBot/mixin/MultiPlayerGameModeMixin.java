/*
 * Two HEAD hooks on class_636 let the controller veto interactions with blocks of type
 * class_2246.field_10179. When shouldBlockFairPlayRetune says so, method_2896 is skipped and
 * returns class_1269.field_5814. When allowFairPlayNoteHit refuses, method_2910 is skipped and
 * returns false. Both hooks return early when there is no client, no field_1687 or no target, and
 * for every other block type, and then the original method runs unchanged.
 */
package JP.BrileTec.NoteBot.mixin;

import JP.BrileTec.NoteBot.notebot.NoteBotController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public abstract class MultiPlayerGameModeMixin {
    @Inject(method = "method_2896", at = @At("HEAD"), cancellable = true)
    private void notebot$preventFairPlayRetune(class_746 player, class_1268 hand, class_3965 hitResult, CallbackInfoReturnable<class_1269> cir) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || hitResult == null) {
            return;
        }

        class_2338 pos = hitResult.method_17777();
        class_2680 state = client.field_1687.method_8320(pos);
        // Only blocks of this one type reach the controller's check, so the controller never
        // decides for other blocks.
        if (state.method_26204() != class_2246.field_10179) {
            return;
        }

        NoteBotController controller = NoteBotController.get();
        // Setting a return value skips the original method, so the interaction does not go
        // through.
        if (controller.shouldBlockFairPlayRetune(client, pos)) {
            cir.setReturnValue(class_1269.field_5814);
            cir.cancel();
        }
    }

    @Inject(method = "method_2910", at = @At("HEAD"), cancellable = true)
    private void notebot$filterFairPlayNoteHit(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || pos == null) {
            return;
        }

        class_2680 state = client.field_1687.method_8320(pos);
        if (state.method_26204() != class_2246.field_10179) {
            return;
        }

        NoteBotController controller = NoteBotController.get();
        // The sense is inverted compared with the hook above: this call answers whether the hit is
        // allowed, so a false answer blocks the hit.
        if (!controller.allowFairPlayNoteHit(client, pos)) {
            cir.setReturnValue(false);
            cir.cancel();
        }
    }
}
