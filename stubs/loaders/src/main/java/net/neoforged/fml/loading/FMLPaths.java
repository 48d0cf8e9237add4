package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for NeoForge's FMLPaths, with the config folder alone: the game folder's "config",
 * the game folder being the working directory that the game starts in.
 */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Paths.get(System.getProperty("user.dir")).resolve(relative);
    }
}
