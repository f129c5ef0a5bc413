package net.fabricmc.loader.impl.launch;

/**
 * Stand-in for Fabric Loader's launcher base: gives the running launcher.
 */
public abstract class FabricLauncherBase implements FabricLauncher {
    private static FabricLauncher launcher;

    public static FabricLauncher getLauncher() {
        return launcher;
    }

    protected static void setLauncher(FabricLauncher running) {
        launcher = running;
    }
}
