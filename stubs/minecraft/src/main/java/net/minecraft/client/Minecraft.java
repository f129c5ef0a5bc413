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

    /** Closes the open screen and opens the given one (null: none). */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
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

    /** Waits for background work, runs the queued tasks, ticks the player, then fires the end-of-tick event. */
    public void tick() {
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        player.sendPosition();
        clientTick++;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
