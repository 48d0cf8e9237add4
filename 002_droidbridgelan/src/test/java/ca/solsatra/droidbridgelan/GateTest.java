/*
 * Checks DroidBridgeGate.verify from system properties alone. Before each test the four paths
 * point outside the sandbox, so the off-Linux reason comes first and, once os.name is Linux, the
 * sandbox reason follows. Either package can pass through any one path, and when two paths name
 * different packages the debug package is reported.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GateTest {
    @BeforeEach
    void outsideTheSandbox() {
        System.setProperty("user.dir", "/home/player/.minecraft");
        System.setProperty("user.home", "/home/player");
        System.setProperty("java.io.tmpdir", "/tmp");
        System.setProperty("java.library.path", "/usr/lib");
    }

    @Test
    void refusesOffLinuxFirstThenOutsideTheSandbox() {
        System.setProperty("os.name", "Mac OS X");
        assertEquals("not an Android/Linux JVM", DroidBridgeGate.verify().reason);
        System.setProperty("os.name", "Linux");
        assertEquals("JVM is not inside the DroidBridge Android app sandbox", DroidBridgeGate.verify().reason);
    }

    @Test
    void passesInsideEitherPackageAndNamesDebugWhenBothMatch() {
        System.setProperty("java.library.path", "/data/app/ca.solsatra.droidbridgelauncher-1/lib/arm64");
        // The release package is matched through the library path under /data/app.
        assertAllowed(DroidBridgeGate.RELEASE_PACKAGE);
        System.setProperty("java.library.path", "/usr/lib");
        System.setProperty("java.io.tmpdir", "/data/user/0/ca.solsatra.droidbridgelauncher.debug/cache");
        assertAllowed(DroidBridgeGate.DEBUG_PACKAGE);
        // With tmpdir naming debug and user.dir naming release, the result stays debug.
        System.setProperty("user.dir", "/data/user/0/ca.solsatra.droidbridgelauncher/files");
        assertAllowed(DroidBridgeGate.DEBUG_PACKAGE);
    }

    private static void assertAllowed(String packageName) {
        DroidBridgeGate.Verification verification = DroidBridgeGate.verify();
        assertEquals("ok", verification.reason);
        assertEquals(packageName, verification.packageName);
    }
}
