package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Stand-in for Minecraft's block list: the blocks a note block setup uses.
 */
public final class Blocks {
    /**
     * Keyed by plain path ids such as "stone" and holding only the blocks listed below, not
     * namespaced ids as in the game's block registry.
     */
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    public static final Block AIR = register(new Block("air", NoteBlockInstrument.HARP));
    public static final Block NOTE_BLOCK = register(new NoteBlock());
    public static final Block GRASS_BLOCK = register(new Block("grass_block", NoteBlockInstrument.HARP));
    public static final Block DIRT = register(new Block("dirt", NoteBlockInstrument.HARP));
    public static final Block STONE = register(new Block("stone", NoteBlockInstrument.BASEDRUM));
    public static final Block SAND = register(new Block("sand", NoteBlockInstrument.SNARE));
    public static final Block GLASS = register(new Block("glass", NoteBlockInstrument.HAT));
    public static final Block OAK_PLANKS = register(new Block("oak_planks", NoteBlockInstrument.BASS));
    public static final Block CLAY = register(new Block("clay", NoteBlockInstrument.FLUTE));
    public static final Block GOLD_BLOCK = register(new Block("gold_block", NoteBlockInstrument.BELL));
    public static final Block WHITE_WOOL = register(new Block("white_wool", NoteBlockInstrument.GUITAR));
    public static final Block PACKED_ICE = register(new Block("packed_ice", NoteBlockInstrument.CHIME));
    public static final Block BONE_BLOCK = register(new Block("bone_block", NoteBlockInstrument.XYLOPHONE));
    public static final Block IRON_BLOCK = register(new Block("iron_block", NoteBlockInstrument.IRON_XYLOPHONE));
    public static final Block SOUL_SAND = register(new Block("soul_sand", NoteBlockInstrument.COW_BELL));
    public static final Block PUMPKIN = register(new Block("pumpkin", NoteBlockInstrument.DIDGERIDOO));
    public static final Block EMERALD_BLOCK = register(new Block("emerald_block", NoteBlockInstrument.BIT));
    public static final Block HAY_BLOCK = register(new Block("hay_block", NoteBlockInstrument.BANJO));
    public static final Block GLOWSTONE = register(new Block("glowstone", NoteBlockInstrument.PLING));
    public static final Block ZOMBIE_HEAD = register(new Block("zombie_head", NoteBlockInstrument.ZOMBIE));
    public static final Block SKELETON_SKULL = register(new Block("skeleton_skull", NoteBlockInstrument.SKELETON));
    public static final Block CREEPER_HEAD = register(new Block("creeper_head", NoteBlockInstrument.CREEPER));
    public static final Block DRAGON_HEAD = register(new Block("dragon_head", NoteBlockInstrument.DRAGON));
    public static final Block WITHER_SKELETON_SKULL = register(new Block("wither_skeleton_skull", NoteBlockInstrument.WITHER_SKELETON));
    public static final Block PIGLIN_HEAD = register(new Block("piglin_head", NoteBlockInstrument.PIGLIN));
    public static final Block PLAYER_HEAD = register(new Block("player_head", NoteBlockInstrument.CUSTOM_HEAD));

    private Blocks() {
    }

    private static Block register(Block block) {
        BY_ID.put(block.id(), block);
        return block;
    }

    /** The block with that id, or null. */
    public static Block byId(String id) {
        // An unknown id gives null here, whereas the game's defaulted block registry gives air for
        // an unknown id.
        return BY_ID.get(id);
    }
}
