/*
 * Checks that constructing DroidBridgeLanRetroForge by reflection, as Forge builds its @Mod class,
 * prepares the native. With the launcher's packed native already under the required name, the
 * native path property must point at that file directly rather than at a staged copy.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetroForgeStartTest {
  @TempDir
  File launcher;

  @Test
  void forgeConstructsTheModWhichPointsE4mcAtTheLaunchersNative() throws Exception {
    RetroFixture.withE4mcRetro();
    File packed = RetroFixture.launcherNative(RetroFixture.freshLauncher(launcher), RetroFixture.REQUIRED);

    Mod mod = DroidBridgeLanRetroForge.class.getAnnotation(Mod.class);
    assertEquals(DroidBridgeLanRetroRuntime.MOD_ID, mod.modid());
    DroidBridgeLanRetroForge.class.getDeclaredConstructor().newInstance();

    assertEquals(packed.getAbsolutePath(), System.getProperty(E4mcRetroNativeBootstrap.NATIVE_PROPERTY));
  }
}
