package net.fabricmc.loader.api.entrypoint;

/**
 * Stand-in for Fabric Loader's PreLaunchEntrypoint: the "preLaunch" entry point, called before
 * the game's classes load.
 */
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
