/*
 * Checks what DroidBridgeLanRetroRuntime.prepare detects from the jar on the context class loader.
 * With the real Retro jar it must publish the supported Quiche version, the shaded Quiche class
 * path and the required native name as system properties. With a hand-built jar carrying another
 * version it must refuse and name both versions, and with no jar it must log that the dependency
 * is missing. prepare is expected to return false in all three, because freshLauncher leaves the
 * native folder empty, so the tests judge only by properties and log.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetroDetectionTest {
  private static final String VERSION_PROPERTY = "droidbridge.e4mc.retro.quiche_version";

  @TempDir
  File folder;

  @BeforeEach
  void noNative() {
    RetroFixture.freshLauncher(folder);
    // System properties outlive a test in the same JVM, and the refusal tests assert this one
    // stays null.
    System.clearProperty(VERSION_PROPERTY);
  }

  @Test
  void theSupportedVersionIsPublished() throws Exception {
    RetroFixture.withE4mcRetro();
    prepare();
    assertEquals("0.0.73.Final", System.getProperty(VERSION_PROPERTY));
    assertEquals("dev/xhyrom/e4mc/shadow/io/netty/incubator/codec/quic/Quiche.class",
        System.getProperty("droidbridge.e4mc.retro.quiche_class"));
    assertEquals(RetroFixture.REQUIRED, System.getProperty("droidbridge.e4mc.retro.required_native_name"));
  }

  @Test
  void anotherVersionIsRefusedNamingBoth() throws Exception {
    File jar = new File(folder, "e4mc-retro.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    // The second column is each entry's content. The marker and Quiche classes are empty, and the
    // native's content is a file name carrying 0.0.74.Final, which the assertion below shows is
    // where the detected version comes from.
    String[][] entries = {
      {"link/e4mc/session/QuiclimeSession.class", ""},
      {"dev/xhyrom/e4mc/shadow/io/netty/incubator/codec/quic/Quiche.class", ""},
      {"META-INF/native/libdev_xhyrom_e4mc_shadow_netty_quiche_linux_aarch_64.so",
        "libnetty_quiche_linux_aarch_64-0.0.74.Final.so"}
    };
    for (String[] entry : entries) {
      out.putNextEntry(new JarEntry(entry[0]));
      out.write(entry[1].getBytes(StandardCharsets.US_ASCII));
    }
    out.close();
    RetroFixture.withModJar(jar);
    assertTrue(prepare().contains("Quiche ABI is unsupported: detected=0.0.74.Final supported=0.0.73.Final"));
    assertNull(System.getProperty(VERSION_PROPERTY));
  }

  @Test
  void withoutE4mcRetroNothingIsDetected() {
    // With the plain test loader and no mod jar, neither the marker class nor the Quiche class can
    // be found.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    assertTrue(prepare().contains("Test required e4mc Retro dependency was not detected"));
    assertNull(System.getProperty(VERSION_PROPERTY));
  }

  private static String prepare() {
    // The label passed to prepare begins its log lines, as the expected "Test required ..."
    // message shows.
    return RetroFixture.log(() -> assertFalse(DroidBridgeLanRetroRuntime.prepare("Test")));
  }
}
