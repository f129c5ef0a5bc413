package JP.BrileTec.NoteBot.mixin;

import JP.BrileTec.NoteBot.notebot.NoteBotController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_3544;
import net.minecraft.class_408;

import org.apache.commons.lang3.StringUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public abstract class ChatScreenMixin {
    @Shadow
    protected class_342 field_2382;

    /**
     * Runs first in method_44056; input that is blank after trimming and normalizing falls through
     * to the original method.
     */
    @Inject(
            method = "method_44056",
            at = @At("HEAD"),
            cancellable = true
    )
    private void notebot$handleChatInput(String msg, boolean addToRecent, CallbackInfo ci) {
        String normalized = class_3544.method_43681(StringUtils.normalizeSpace(msg.trim()));
        if (normalized.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Only text the controller claims is cancelled; the normalized form, not the raw msg, is
        // what method_1803 records when addToRecent is set.
        if (!NoteBotController.get().handleChatCommand(client, normalized)) {
            return;
        }

        if (addToRecent && client != null) {
            client.field_1705.method_1743().method_1803(normalized);
        }
        ci.cancel();
    }

    /**
     * Runs first in method_25404: Tab (Shift+Tab in reverse) on input the controller completes
     * replaces the input with the next completion and is consumed; any other key but a modifier
     * pressed on its own (the Shift before Shift+Tab) resets the completion. Not required: before
     * 1.21.9 method_25404 takes (int, int, int), and Tab completion is then not offered.
     */
    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true, require = 0)
    private void notebot$completeTab(class_11908 event, CallbackInfoReturnable<Boolean> cir) {
        NoteBotController controller = NoteBotController.get();
        if (!event.method_74239()) {
            if (!notebot$isModifierKey(event.comp_4795())) {
                controller.resetTabCompletion();
            }
            return;
        }

        String input = field_2382.method_1882();
        if (controller.isNotebotTabTarget(input)) {
            field_2382.method_1852(controller.completeTab(input, event.method_74240()));
            cir.setReturnValue(true);
        }
    }

    /** Shift, Control, Alt and Super: GLFW key codes 340-347 on 1.21.x, SDL scancodes 224-231 on 26.1. */
    private static boolean notebot$isModifierKey(int key) {
        return key >= 340 && key <= 347 || key >= 224 && key <= 231;
    }
}
