/*
 * Hands Fabric's main mod initialization to the shared runtime's prepare step, tagged "Fabric
 * Retro".
 */
package ca.solsatra.droidbridgelan;

import net.fabricmc.api.ModInitializer;

public final class DroidBridgeLanRetroFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        DroidBridgeLanRetroRuntime.prepare("Fabric Retro");
    }
}
