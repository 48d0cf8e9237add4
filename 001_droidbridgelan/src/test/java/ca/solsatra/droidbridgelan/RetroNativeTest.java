/*
 * Checks that E4mcRetroNativeBootstrap.ensurePrepared finds a native image, verifies it and leaves
 * its path in the native path property. Before each test the real Retro jar is on the context
 * loader, its descriptor is detected, and a fresh launcher with an empty native folder is made
 * with the hint and APK properties cleared. A valid native under the required name in the native
 * folder is used in place. Natives from other names, APKs, overrides or hints are instead copied
 * into the staging folder under the required name.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.solsatra.droidbridgelan.stubs.RetroNativeImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetroNativeTest {
  private static final String HINT = E4mcRetroNativeBootstrap.DROIDBRIDGE_HINT_PROPERTY;
  private static final String PATH = E4mcRetroNativeBootstrap.NATIVE_PROPERTY;

  @TempDir
  File launcher;
  private File natives;
  private E4mcRetroDescriptor descriptor;

  @BeforeEach
  void launcherWithE4mcRetro() throws Exception {
    RetroFixture.withE4mcRetro();
    descriptor = E4mcRetroDescriptor.detect();
    natives = RetroFixture.freshLauncher(launcher);
    System.clearProperty(HINT);
    System.clearProperty(E4mcRetroNativeBootstrap.DROIDBRIDGE_SOURCE_APK_PROPERTY);
    System.clearProperty(E4mcRetroNativeBootstrap.DROIDBRIDGE_SPLIT_APKS_PROPERTY);
  }

  @Test
  void aNativeUnderAnotherKnownNameIsStagedUnderTheRequiredOne() throws Exception {
    // A valid native under LEGACY_SOURCE_NATIVE_NAME is not used in place but staged under the
    // required name.
    RetroFixture.launcherNative(natives, E4mcRetroNativeBootstrap.LEGACY_SOURCE_NATIVE_NAME);
    assertEquals(RetroFixture.stagedIn(launcher).getAbsolutePath(), prepared());
  }

  @Test
  void theNativeIsRecoveredFromTheLaunchersApks() throws Exception {
    // One verified image is written once and its bytes are copied into every APK, each time under
    // a different entry name.
    File packed = RetroFixture.launcherNative(launcher, "packed.so");
    File base = apk(new File(launcher, "a/base.apk"), packed, RetroFixture.REQUIRED);
    File split = apk(new File(launcher, "b/split_config.arm64_v8a.apk"), packed, "libnetty_quiche_retro.so");
    // No property names this APK; the third row expects it to be found from the empty c/lib/arm64
    // native folder beside it.
    apk(new File(launcher, "c/base.apk"), packed, "libnetty_quiche_android.so");
    File besideNatives = new File(launcher, "c/lib/arm64");
    besideNatives.mkdirs();

    String[][] launchers = {
      {E4mcRetroNativeBootstrap.DROIDBRIDGE_SOURCE_APK_PROPERTY, base.getPath()},
      {E4mcRetroNativeBootstrap.DROIDBRIDGE_SPLIT_APKS_PROPERTY, new File(launcher, "gone.apk") + ";" + split},
      {E4mcRetroNativeBootstrap.DROIDBRIDGE_NATIVE_DIR_PROPERTY, besideNatives.getPath()}
    };
    for (String[] property : launchers) {
      // Each row gets its own root, hence an empty native and staging folder, so a copy staged by
      // one row cannot satisfy the next.
      File root = Files.createTempDirectory(launcher.toPath(), "launcher").toFile();
      RetroFixture.freshLauncher(root);
      System.setProperty(property[0], property[1]);
      assertEquals(RetroFixture.stagedIn(root).getAbsolutePath(), prepared(), property[0]);
      System.clearProperty(property[0]);
    }
  }

  @Test
  void anOverrideOrHintCountsOnlyWhenVerified() throws Exception {
    File good = RetroFixture.launcherNative(launcher, "good.so");
    File misaligned = new File(launcher, "misaligned.so");
    // This image has the same build ID and needed library as a good one but a 4096 page alignment,
    // which imagesOfAnotherShapeAreRefused shows is refused.
    RetroNativeImage.write(misaligned, 4096, E4mcRetroNativeBootstrap.EXPECTED_NATIVE_BUILD_ID, "libc++_shared.so");
    File packed = RetroFixture.launcherNative(natives, RetroFixture.REQUIRED);
    System.setProperty(PATH, misaligned.getPath());
    System.setProperty(HINT, misaligned.getPath());
    // Both the override and the hint are rejected with a log line, and the packed native in the
    // launcher folder is then used where it lies.
    String log = RetroFixture.log(() -> assertEquals(packed.getAbsolutePath(), prepared()));
    assertTrue(log.contains("ignoring incompatible e4mc Retro native override"), log);
    assertTrue(log.contains("ignoring incompatible DroidBridge e4mc Retro native hint"), log);

    System.setProperty(PATH, good.getPath());
    // A verified override wins over the packed native still in the folder and is copied into
    // staging rather than used in place.
    log = RetroFixture.log(() -> assertEquals(RetroFixture.stagedIn(launcher).getAbsolutePath(), prepared()));
    assertTrue(log.contains("accepted e4mc Retro Android native override source=" + good.getAbsolutePath()), log);

    System.clearProperty(PATH);
    System.setProperty(HINT, good.getPath());
    // With no override, a verified hint is promoted and likewise staged.
    log = RetroFixture.log(() -> assertEquals(RetroFixture.stagedIn(launcher).getAbsolutePath(), prepared()));
    assertTrue(log.contains("promoted verified DroidBridge e4mc Retro native hint source=" + good.getAbsolutePath()), log);
  }

  @Test
  void imagesOfAnotherShapeAreRefused() throws Exception {
    String buildId = E4mcRetroNativeBootstrap.EXPECTED_NATIVE_BUILD_ID;
    // Each row breaks one rule of a good image: a 4096 page, a foreign build ID, a different
    // needed library, or an extra needed library next to the right one.
    Object[][] images = {
      {4096L, buildId, new String[] {"libc++_shared.so"}},
      {16384L, "0123456789abcdef0123456789abcdef01234567", new String[] {"libc++_shared.so"}},
      {16384L, buildId, new String[] {"liblog.so"}},
      {16384L, buildId, new String[] {"libc++_shared.so", "libc.so.6"}}
    };
    // The image is written straight to the required name in the native folder, the spot used in
    // place when valid, so a refusal can come only from its shape.
    File image = new File(natives, RetroFixture.REQUIRED);
    for (Object[] shape : images) {
      RetroNativeImage.write(image, (Long) shape[0], (String) shape[1], (String[]) shape[2]);
      assertFalse(E4mcRetroNativeBootstrap.ensurePrepared(descriptor), String.join(" ", (String[]) shape[2]));
    }
  }

  /**
   * Asserts success, then returns the path left in the property for the caller to compare with
   * where the native should end up.
   */
  private String prepared() {
    assertTrue(E4mcRetroNativeBootstrap.ensurePrepared(descriptor));
    return System.getProperty(PATH);
  }

  /**
   * Stores the image under lib/arm64-v8a/ inside a zip, the APK layout that the APK rows expect
   * the bootstrap to search.
   */
  private static File apk(File apk, File packed, String name) throws Exception {
    apk.getParentFile().mkdirs();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
    out.putNextEntry(new ZipEntry("lib/arm64-v8a/" + name));
    out.write(Files.readAllBytes(packed.toPath()));
    out.close();
    return apk;
  }
}
