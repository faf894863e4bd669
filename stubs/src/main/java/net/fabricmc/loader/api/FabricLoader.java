// Stand-in for Fabric Loader's FabricLoader: loaded mods (from the fabric.mod.json files on the class path) and
// the game and config folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import standin.loader.Launch;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return Launch.modIds().contains(id);
    }

    /** The working directory, unless the system property belvedor.gameDir names another. */
    public Path getGameDir() {
        return Path.of(System.getProperty("belvedor.gameDir", "")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
