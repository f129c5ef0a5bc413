package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for Minecraft's client main class: starts the game, runs the {@code client} entrypoints, then
 * plays the player's actions read from standard input, one a line.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        String version = "";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--version")) {
                version = args[i + 1];
            }
        }
        InputConstants.useVersion(version);
        Minecraft minecraft = new Minecraft();
        for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
        print("[game] Minecraft " + version + " started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Actions actions = new Actions(minecraft);
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.strip().startsWith("#") && !actions.run(line.strip())) {
                print("[game] unknown action: " + line);
            }
        }
        print("[game] stopped");
        System.exit(0);
    }

    /** Prints one line of the game's output. */
    public static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
