/*
 * Registers the mod with NeoForge; its constructor runs preparation and then initialization of the
 * shared runtime.
 */
package ca.solsatra.droidbridgelan;

import net.neoforged.fml.common.Mod;

@Mod("droidbridge_lan")
public final class DroidBridgeLanNeoForge {
    public DroidBridgeLanNeoForge() {
        DroidBridgeLanRuntime.prepare("NeoForge");
        DroidBridgeLanRuntime.initialize("NeoForge");
    }
}
