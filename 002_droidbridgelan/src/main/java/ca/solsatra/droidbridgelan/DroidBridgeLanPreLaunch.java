/*
 * Before launch, the same gate is checked; if it passes, a malformed e4mc config is recovered and
 * the native library is prepared, otherwise the reason is logged.
 */
package ca.solsatra.droidbridgelan;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class DroidBridgeLanPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        DroidBridgeGate.Verification verification = DroidBridgeGate.verify();
        if (verification.allowed) {
            E4mcConfigRecovery.recoverMalformedConfig();
            // This result is only logged; onInitialize calls ensureLoaded again.
            DroidBridgeLanMod.log("prelaunch Android e4mc compatibility nativePrepared="
                    + AndroidE4mcNativeBootstrap.ensureLoaded());
        } else {
            DroidBridgeLanMod.log("prelaunch compatibility skipped: " + verification.reason);
        }
    }
}
