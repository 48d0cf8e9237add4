package net.minecraftforge.fml.common;

import java.io.File;

/**
 * Stand-in for Forge Retro's Loader, with the config folder alone: the game folder's "config",
 * the game folder being the working directory that the game starts in.
 */
public final class Loader {
    private static final Loader INSTANCE = new Loader();

    private Loader() {
    }

    public static Loader instance() {
        return INSTANCE;
    }

    public File getConfigDir() {
        return new File(System.getProperty("user.dir"), "config");
    }
}
