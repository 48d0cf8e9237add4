package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for Fabric Loader's FabricLoader, with the config folder alone: the game folder's
 * "config", the game folder being the working directory that the game starts in.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Paths.get(System.getProperty("user.dir")).resolve("config");
    }
}
