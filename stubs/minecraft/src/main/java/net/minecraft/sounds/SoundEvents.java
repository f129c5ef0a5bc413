package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's sound list: the note block sounds.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = noteBlock("harp");

    private SoundEvents() {
    }

    /** The holder of {@code minecraft:block.note_block.<name>}. */
    public static Holder<SoundEvent> noteBlock(String name) {
        return Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block." + name)));
    }
}
