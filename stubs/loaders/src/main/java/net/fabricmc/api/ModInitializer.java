package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's ModInitializer: the "main" entry point, called once the game
 * starts, after every preLaunch entry point.
 */
public interface ModInitializer {
    void onInitialize();
}
