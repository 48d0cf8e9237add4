/*
 * Checks that DroidBridgeLanRetroFabric.onInitialize retries native preparation after
 * DroidBridgeLanRetroFabricPreLaunch failed for want of a packed native. It also checks that once
 * preparation succeeded, a further onInitialize prints nothing. The native is written between the
 * two calls, so its presence alone turns failure into success.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetroFabricStartTest {
  @TempDir
  File launcher;

  @Test
  void aFailedPreLaunchIsTriedAgainByMainAndLaterCallsReturnAtOnce() throws Exception {
    RetroFixture.withE4mcRetro();
    File natives = RetroFixture.freshLauncher(launcher);

    String preLaunch = RetroFixture.log(() -> new DroidBridgeLanRetroFabricPreLaunch().onPreLaunch());
    assertTrue(preLaunch.contains("Fabric Retro preLaunch e4mc Retro Android native prepared=false"), preLaunch);

    RetroFixture.launcherNative(natives, RetroFixture.REQUIRED);
    String main = RetroFixture.log(() -> new DroidBridgeLanRetroFabric().onInitialize());
    assertTrue(main.contains("Fabric Retro e4mc Retro Android native prepared=true"), main);

    // A new instance that prints nothing shows the prepared state is kept across instances, not
    // per object.
    assertEquals("", RetroFixture.log(() -> new DroidBridgeLanRetroFabric().onInitialize()));
  }
}
