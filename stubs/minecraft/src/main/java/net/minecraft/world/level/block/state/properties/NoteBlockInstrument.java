package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Stand-in for Minecraft's note block instruments; the heads' ones work from above the note block.
 */
public enum NoteBlockInstrument {
    HARP("harp"), BASEDRUM("basedrum"), SNARE("snare"), HAT("hat"), BASS("bass"), FLUTE("flute"), BELL("bell"),
    GUITAR("guitar"), CHIME("chime"), XYLOPHONE("xylophone"), IRON_XYLOPHONE("iron_xylophone"), COW_BELL("cow_bell"),
    DIDGERIDOO("didgeridoo"), BIT("bit"), BANJO("banjo"), PLING("pling"),
    ZOMBIE("imitate.zombie"), SKELETON("imitate.skeleton"), CREEPER("imitate.creeper"), DRAGON("imitate.ender_dragon"),
    WITHER_SKELETON("imitate.wither_skeleton"), PIGLIN("imitate.piglin"), CUSTOM_HEAD("harp");

    private final Holder<SoundEvent> soundEvent;

    NoteBlockInstrument(String sound) {
        soundEvent = sound.equals("harp") ? SoundEvents.NOTE_BLOCK_HARP : SoundEvents.noteBlock(sound);
    }

    public Holder<SoundEvent> getSoundEvent() {
        return soundEvent;
    }

    public boolean worksAboveNoteBlock() {
        // Decided here by declaration order, with the head instruments last; the game checks each
        // instrument's type instead.
        return ordinal() >= ZOMBIE.ordinal();
    }
}
