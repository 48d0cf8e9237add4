/*
 * Checks DroidBridgeLanNeoForge's constructor, called by reflection as NeoForge would. With a
 * non-Linux os.name the gate must deny and leave the dialtone host switch on. On Linux it must
 * pass and switch it off, and a third construction must report native preparation without passing
 * the gate again. Config.INSTANCE and the done state are shared JVM-wide, so the steps depend on
 * this order, and the Linux step needs the JVM's path properties to place it inside the sandbox.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import link.e4mc.Config;
import net.neoforged.fml.common.Mod;
import org.junit.jupiter.api.Test;

class NeoForgeStartTest {
    @Test
    void aDeniedGateLeavesItUndoneAndOnceDoneItIsNotRepeated() throws Exception {
        assertEquals(DroidBridgeLanRuntime.MOD_ID, DroidBridgeLanNeoForge.class.getAnnotation(Mod.class).value());
        System.setProperty("os.name", "Windows 11");
        String denied = construct();
        assertTrue(denied.contains("NeoForge DroidBridge-only gate denied: not an Android/Linux JVM"), denied);
        // A denied gate applies no override, so the default true still shows.
        assertTrue(Config.INSTANCE.dialtoneHostEnabled.value());

        System.setProperty("os.name", "Linux");
        String first = construct();
        assertTrue(first.contains("NeoForge DroidBridge-only gate passed"), first);
        assertFalse(Config.INSTANCE.dialtoneHostEnabled.value());

        String second = construct();
        // The second construction still logs nativePrepared but skips the gate, so the done state
        // outlives the instance that set it.
        assertTrue(second.contains("NeoForge Android e4mc compatibility nativePrepared=false"), second);
        assertFalse(second.contains("gate passed"), second);
    }

    private static String construct() {
        return Logs.of(() -> {
            try {
                DroidBridgeLanNeoForge.class.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                // Runnable cannot throw checked exceptions, so a failed reflective construction is
                // rethrown as an AssertionError to fail the test.
                throw new AssertionError(error);
            }
        });
    }
}
