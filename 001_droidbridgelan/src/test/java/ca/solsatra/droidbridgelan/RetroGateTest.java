/*
 * Drives DroidBridgeGate.verify purely through system properties: os.name, the agent marker, the
 * patcher version and four paths that can reveal the app sandbox. The refusal test sets these one
 * at a time, so each reason surfaces only after every earlier check passes, which fixes the order
 * of checks. The allowed test sets only paths, so the OS, agent and version checks must already
 * pass from the JVM's own properties or an earlier test.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RetroGateTest {
  @BeforeEach
  void outsideTheSandbox() {
    // Every path points outside /data, so by default the sandbox check fails.
    System.setProperty("user.dir", "/home/player/.minecraft");
    System.setProperty("user.home", "/home/player");
    System.setProperty("java.io.tmpdir", "/tmp");
    System.setProperty("java.library.path", "/usr/lib");
  }

  @Test
  void refusesWithTheFirstFailingReasonInOrder() {
    System.setProperty("os.name", "Windows 11");
    System.clearProperty("droidbridge.e4mc.retro.agent");
    System.clearProperty("droidbridge.libpatcher.version");
    assertRefused("not an Android/Linux JVM");
    System.setProperty("os.name", "Linux");
    assertRefused("DroidBridgeLibPatcher 299+ universal e4mc Retro agent is not active");
    System.setProperty("droidbridge.e4mc.retro.agent", "universal-v1");
    assertRefused("DroidBridgeLibPatcher version marker is missing or invalid");
    System.setProperty("droidbridge.libpatcher.version", "298");
    assertRefused("DroidBridgeLibPatcher 299+ is required");
    // " 299 " gets past the version check, so the marker is trimmed before parsing, and since 298
    // was refused, 299 is the lowest value that passes.
    System.setProperty("droidbridge.libpatcher.version", " 299 ");
    assertRefused("JVM is not inside the DroidBridge Android app sandbox");
  }

  @Test
  void passesInsideEitherPackageAndNamesDebugWhenBothMatch() {
    // The release package is matched here only through java.library.path under /data/app.
    System.setProperty("java.library.path", "/data/app/ca.solsatra.droidbridgelauncher-1/lib/arm64");
    assertAllowed(DroidBridgeGate.RELEASE_PACKAGE);
    System.setProperty("java.library.path", "/usr/lib");
    // The debug package is named in tmpdir; once user.dir also names the release package, both
    // match and debug is the one reported.
    System.setProperty("java.io.tmpdir", "/data/user/0/ca.solsatra.droidbridgelauncher.debug/cache");
    assertAllowed(DroidBridgeGate.DEBUG_PACKAGE);
    System.setProperty("user.dir", "/data/user/0/ca.solsatra.droidbridgelauncher/files");
    assertAllowed(DroidBridgeGate.DEBUG_PACKAGE);
  }

  private static void assertRefused(String reason) {
    DroidBridgeGate.Verification verification = DroidBridgeGate.verify();
    assertEquals(reason, verification.reason);
    assertEquals(false, verification.allowed);
  }

  private static void assertAllowed(String packageName) {
    DroidBridgeGate.Verification verification = DroidBridgeGate.verify();
    assertEquals("ok", verification.reason);
    assertEquals(packageName, verification.packageName);
  }
}
