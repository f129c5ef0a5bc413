package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Stand-in for Minecraft's client: the world, the player, the open screen, the task queue and the client tick.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    /** Client ticks run so far. */
    public int clientTick;
    private final Window window = new Window();
    private final ClientPacketListener connection = new ClientPacketListener(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The block the held attack button last hit. */
    private BlockPos attacking;

    public Minecraft() {
        instance = this;
        KeyMapping.resetMapping();
        level = new ClientLevel();
        player = new LocalPlayer(0.5, 64, 0.5);
        gameMode = new MultiPlayerGameMode(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the open screen and opens the given one (null: none); opening one lets go every key. */
    public void setScreen(Screen newScreen) {
        screen = newScreen;
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    /** Queues a task for the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** A press of the attack button: swings and hits the block under the crosshair. */
    public void startAttack() {
        if (hitResult instanceof BlockHitResult hit) {
            player.swing(InteractionHand.MAIN_HAND);
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
            attacking = hit.getBlockPos();
        }
    }

    /**
     * Waits for background work, runs the queued tasks, hits a new block under the crosshair while the attack
     * button is held (digging itself is not modelled), ticks the player, then fires the end-of-tick event.
     */
    public void tick() {
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        if (screen != null || !options.keyAttack.isDown()) {
            attacking = null;
        } else if (hitResult instanceof BlockHitResult hit && !hit.getBlockPos().equals(attacking)
                && level.getBlockState(hit.getBlockPos()).getBlock() != Blocks.AIR) {
            startAttack();
        }
        player.sendPosition();
        clientTick++;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
