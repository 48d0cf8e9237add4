package ca.solsatra.droidbridgelan;

import ca.solsatra.droidbridgelan.stubs.RetroNativeImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * What the Retro tests share: mod jars on the context class loader, as the loader puts the mods
 * beside this one; a launcher with its native folder and staging folder; and the mod's log.
 */
final class RetroFixture {
  static final String REQUIRED = E4mcRetroNativeBootstrap.PACKAGED_NATIVE_NAME;

  private RetroFixture() {
  }

  static void withE4mcRetro() throws IOException {
    withModJar(new File(System.getProperty("e4mc.retro.jar")));
  }

  static void withModJar(File jar) throws IOException {
    URL[] urls = {jar.toURI().toURL()};
    Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, RetroFixture.class.getClassLoader()));
  }

  /** An empty native folder and a staging folder of its own, with no override set. */
  static File freshLauncher(File root) {
    File natives = new File(root, "lib/arm64");
    natives.mkdirs();
    System.setProperty("java.io.tmpdir", new File(root, "cache").getPath());
    System.setProperty(E4mcRetroNativeBootstrap.DROIDBRIDGE_NATIVE_DIR_PROPERTY, natives.getPath());
    System.clearProperty(E4mcRetroNativeBootstrap.NATIVE_PROPERTY);
    return natives;
  }

  static File stagedIn(File root) {
    return new File(root, "cache/droidbridge-e4mc-retro/0.0.73.Final/" + REQUIRED);
  }

  /** The native that the launcher packs. */
  static File launcherNative(File dir, String name) throws IOException {
    File file = new File(dir, name);
    RetroNativeImage.write(file, RetroNativeImage.ANDROID_PAGE, E4mcRetroNativeBootstrap.EXPECTED_NATIVE_BUILD_ID,
        "libc++_shared.so");
    return file;
  }

  static String log(Runnable action) {
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      action.run();
    } finally {
      System.setOut(console);
    }
    console.print(out);
    return out.toString();
  }
}
