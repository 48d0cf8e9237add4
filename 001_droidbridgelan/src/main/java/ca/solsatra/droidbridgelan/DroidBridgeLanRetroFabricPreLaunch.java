/*
 * Fabric's preLaunch hook calls the same runtime prepare step as the main initializer, with its
 * own label.
 */
package ca.solsatra.droidbridgelan;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class DroidBridgeLanRetroFabricPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        DroidBridgeLanRetroRuntime.prepare("Fabric Retro preLaunch");
    }
}
