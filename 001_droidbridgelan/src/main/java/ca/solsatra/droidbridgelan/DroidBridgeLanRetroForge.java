/*
 * Forge mod entry point, declared to load before e4mc_retro_minecraft, whose constructor runs the
 * shared runtime preparation labelled Forge Retro.
 */
package ca.solsatra.droidbridgelan;

import net.minecraftforge.fml.common.Mod;

@Mod(
    modid = "droidbridge_lan",
    name = "DroidBridge LAN",
    version = "0.7.0",
    dependencies = "required-before:e4mc_retro_minecraft",
    acceptableRemoteVersions = "*"
)
public final class DroidBridgeLanRetroForge {
  public DroidBridgeLanRetroForge() {
    DroidBridgeLanRetroRuntime.prepare("Forge Retro");
  }
}
