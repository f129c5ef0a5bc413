/*
 * Turns text lines into player input and world changes for the client here; the game reads no such
 * lines, and its input reaches key bindings and screens through its keyboard and mouse handlers
 * instead.
 */
package net.minecraft.client.main;

import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The start command's action reader, which no game has: runs one action line of the player against the
 * stand-in game.
 */
final class Actions {
    private final Minecraft mc;

    Actions(Minecraft mc) {
        this.mc = mc;
    }

    /** Runs the action; false when it is unknown or malformed. */
    boolean run(String line) {
        String[] a = line.split("\\s+");
        String text = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        try {
            switch (a[0]) {
                case "chat" -> {
                    mc.setScreen(new ChatScreen(text));
                    mc.screen.keyPressed(new KeyEvent(InputConstants.key("enter"), 0));
                }
                case "chatinput" -> mc.setScreen(new ChatScreen(text));
                case "key" -> key(arg(a, 1), a.length == 2);
                case "hold", "release" -> hold(arg(a, 1), a.length == 2, a[0].equals("hold"));
                case "type" -> text.codePoints().forEach(c -> {
                    if (mc.screen != null) {
                        mc.screen.charTyped(new CharacterEvent(c));
                    }
                });
                case "tick" -> {
                    for (int n = Integer.parseInt(arg(a, 1)); n > 0; n--) {
                        mc.tick();
                    }
                }
                case "block" -> block(pos(a), arg(a, 4), a.length > 5 ? Integer.parseInt(a[5]) : 0, a.length <= 6);
                case "player" -> mc.player.setPos(Double.parseDouble(arg(a, 1)), Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)));
                case "creative" -> mc.player.setCreative(arg(a, 1).equals("on") || fail(!a[1].equals("off")));
                case "look" -> {
                    BlockPos pos = pos(a);
                    Direction face = face(a.length > 4 ? a[4] : "up");
                    mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
                }
                case "attack" -> mc.startAttack();
                case "use" -> {
                    if (mc.hitResult instanceof BlockHitResult hit) {
                        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit);
                    }
                }
                case "hud" -> {
                    GuiGraphics graphics = new GuiGraphics();
                    mc.gui.render(graphics, DeltaTracker.ZERO);
                    graphics.entries().forEach(e -> Main.print("[hud] " + e));
                }
                case "render" -> mc.levelRenderer.renderLevel(DeltaTracker.ZERO);
                case "screen" -> {
                    if (mc.screen == null) {
                        Main.print("[screen] none");
                    } else {
                        GuiGraphics graphics = new GuiGraphics();
                        mc.screen.render(graphics, 0, 0, 0f);
                        graphics.entries().forEach(e -> Main.print("[screen] " + e));
                    }
                }
                case "modmenu" -> {
                    List<ModMenuApi> menus = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class);
                    if (!menus.isEmpty()) {
                        mc.setScreen(menus.get(0).getModConfigScreenFactory().create(mc.screen));
                    }
                }
                case "state" -> {
                    BlockPos pos = pos(a);
                    BlockState state = mc.level.getBlockState(pos);
                    Main.print("[state] " + pos + " " + state.getBlock().id() + (state.getBlock() == Blocks.NOTE_BLOCK
                            ? " note=" + state.getValue(NoteBlock.NOTE) + " instrument=" + state.getValue(NoteBlock.INSTRUMENT).name().toLowerCase(Locale.ROOT) : ""));
                }
                default -> {
                    return false;
                }
            }
            return true;
        } catch (Malformed | NumberFormatException e) {
            return false;
        }
    }

    /** A key pressed and let go; with "shift+" the game gets the Shift press first, as a key of its own. */
    private void key(String name, boolean exact) {
        boolean shift = name.startsWith("shift+");
        int code = InputConstants.key(shift ? name.substring(6) : name);
        fail(code < 0 || !exact);
        if (shift) {
            press(InputConstants.key("shift"), 1);
        }
        press(code, shift ? 1 : 0);
    }

    private void press(int code, int modifiers) {
        if (mc.screen != null) {
            mc.screen.keyPressed(new KeyEvent(code, modifiers));
        } else {
            // With no screen open a press only queues a click and never marks the mapping held,
            // unlike the game's keyboard handler, which does both on a press and lets go on
            // release.
            KeyMapping.click(InputConstants.Type.KEYSYM, code);
        }
    }

    /** Holds a key, or the attack button ("attack"), down until it is released; a press goes to an open screen instead. */
    private void hold(String name, boolean exact, boolean down) {
        boolean attack = name.equals("attack");
        int code = attack ? 0 : InputConstants.key(name);
        fail(code < 0 || !exact);
        InputConstants.Type type = attack ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM;
        if (!down || mc.screen == null) {
            KeyMapping.set(type, code, down);
        }
        if (down && !attack) {
            press(code, 0);
        } else if (down && mc.screen == null) {
            mc.startAttack();
        }
    }

    private void block(BlockPos pos, String id, int note, boolean exact) {
        Block block = Blocks.byId(id);
        fail(block == null || !exact || note < 0 || note > 24 || note != 0 && block != Blocks.NOTE_BLOCK);
        BlockState state = block.defaultBlockState();
        mc.level.setBlock(pos, note == 0 ? state : state.with(note, state.getValue(NoteBlock.INSTRUMENT)));
    }

    private static Direction face(String name) {
        for (Direction d : Direction.values()) {
            if (d.name().equalsIgnoreCase(name)) {
                return d;
            }
        }
        throw new Malformed();
    }

    private static BlockPos pos(String[] a) {
        return new BlockPos(Integer.parseInt(arg(a, 1)), Integer.parseInt(arg(a, 2)), Integer.parseInt(arg(a, 3)));
    }

    private static String arg(String[] a, int i) {
        fail(i >= a.length);
        return a[i];
    }

    private static boolean fail(boolean malformed) {
        if (malformed) {
            throw new Malformed();
        }
        return false;
    }

    /** A line that is not a well-formed action. */
    private static final class Malformed extends RuntimeException {
        Malformed() {
            // Built without a stack trace or suppressed exceptions, since it only carries a
            // malformed line back to run, which turns it into false.
            super(null, null, false, false);
        }
    }
}
