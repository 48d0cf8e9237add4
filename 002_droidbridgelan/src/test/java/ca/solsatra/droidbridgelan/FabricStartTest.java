/*
 * Runs both Fabric entry points in order on a config whose only assignment has no value.
 * onPreLaunch must move that file aside and report nativePrepared=false. onInitialize must then
 * pass the gate for the release package and turn both dialtone switches off, which the test reads
 * back from Config.INSTANCE. The gate passing depends on the JVM's own path properties placing it
 * in the release package's sandbox.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import link.e4mc.Config;
import org.junit.jupiter.api.Test;

class FabricStartTest {
    @Test
    void preLaunchRecoversTheConfigThenMainTurnsDialtoneOff() throws Exception {
        Path config = Path.of(System.getProperty("user.dir"), "config", "e4mc", "e4mc.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "dialtoneHostEnabled =\n");

        String preLaunch = Logs.of(() -> new DroidBridgeLanPreLaunch().onPreLaunch());
        assertFalse(Files.exists(config));
        assertTrue(preLaunch.contains("recovered malformed e4mc config"), preLaunch);
        assertTrue(preLaunch.contains("prelaunch Android e4mc compatibility nativePrepared=false"), preLaunch);

        String main = Logs.of(() -> new DroidBridgeLanMod().onInitialize());
        assertTrue(main.contains("Dialtone/iroh disabled for this runtime host=true player=true"), main);
        assertTrue(main.contains("DroidBridge-only gate passed package=ca.solsatra.droidbridgelauncher"), main);
        // value() returns the override when one is set, so false here proves an override replaced
        // the default true.
        assertFalse(Config.INSTANCE.dialtoneHostEnabled.value());
        assertFalse(Config.INSTANCE.dialtonePlayerEnabled.value());
    }
}
