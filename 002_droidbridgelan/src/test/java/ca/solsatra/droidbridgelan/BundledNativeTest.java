/*
 * Checks AndroidE4mcNativeBootstrap.ensurePrepared when the pinned arm64-v8a native is not bundled
 * as a resource. An override pointing at another build must be ignored and logged, preparation
 * must fail naming the missing resource, and the override property must stay as set. The test is
 * skipped, not failed, when that resource is present.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledNativeTest {
    private static final String RESOURCE = "META-INF/droidbridge/android-arm64-v8a/libnetty_quiche.so";

    @TempDir
    Path folder;

    @Test
    void withoutThePinnedNativeNothingIsStagedAndAnotherBuildIsIgnored() throws Exception {
        assumeTrue(getClass().getClassLoader().getResource(RESOURCE) == null, "the pinned native is placed");
        // An AArch64 ELF64 header, so only the pinned hash tells it apart.
        byte[] elf = new byte[64];
        elf[0] = 0x7f;
        elf[1] = 'E';
        elf[2] = 'L';
        elf[3] = 'F';
        elf[4] = 2;
        elf[5] = 1;
        elf[18] = (byte) 183;
        Path other = Files.write(folder.resolve("libnetty_quiche.so"), elf);
        // The override is set through a system property that stays set after the test.
        System.setProperty("link.e4mc.native_path", other.toString());

        String log = Logs.of(() -> assertFalse(AndroidE4mcNativeBootstrap.ensurePrepared()));
        assertTrue(log.contains("override ignored because it does not match the pinned arm64-v8a build: " + other), log);
        assertTrue(log.contains("bundled Android native resource missing: " + RESOURCE), log);
        // A refused override is neither cleared nor rewritten in the property.
        assertEquals(other.toString(), System.getProperty("link.e4mc.native_path"));
    }
}
