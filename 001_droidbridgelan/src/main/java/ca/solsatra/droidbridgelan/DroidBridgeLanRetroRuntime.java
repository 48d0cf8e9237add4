/*
 * Runs the one-time preparation shared by mod loaders: the DroidBridgeGate check, e4mc Retro
 * descriptor detection, a Quiche version match, config recovery and native bootstrap, in that
 * order. Each refusal logs its reason with the loader's label and returns false.
 */
package ca.solsatra.droidbridgelan;

public final class DroidBridgeLanRetroRuntime {
  public static final String MOD_ID = "droidbridge_lan";
  public static final String VERSION = "0.7.0";
  /**
   * Set only from the bootstrap result, so a refused or failed attempt leaves it false and a later
   * call runs every check again.
   */
  private static volatile boolean prepared;

  private DroidBridgeLanRetroRuntime() {
  }

  /**
   * Synchronized so two loaders calling at once cannot run the preparation twice; after a success,
   * later calls return true at once.
   */
  public static synchronized boolean prepare(String loaderName) {
    if (prepared) {
      return true;
    }
    DroidBridgeGate.Verification verification = DroidBridgeGate.verify();
    if (!verification.allowed) {
      DbLanLog.info(loaderName + " compatibility preparation skipped: " + verification.reason);
      return false;
    }
    E4mcRetroDescriptor descriptor = E4mcRetroDescriptor.detect();
    if (descriptor == null) {
      DbLanLog.info(loaderName + " required e4mc Retro dependency was not detected");
      return false;
    }
    if (!E4mcRetroDescriptor.SUPPORTED_QUICHE_VERSION.equals(descriptor.quicheVersion)) {
      DbLanLog.info(loaderName + " e4mc Retro detected but Quiche ABI is unsupported: detected="
          + descriptor.quicheVersion + " supported=" + E4mcRetroDescriptor.SUPPORTED_QUICHE_VERSION);
      return false;
    }
    // The descriptor values are published as system properties only after the version check
    // passes, and before the config preflight and bootstrap run.
    System.setProperty("droidbridge.e4mc.retro.quiche_version", descriptor.quicheVersion);
    System.setProperty("droidbridge.e4mc.retro.quiche_class", descriptor.quicheClassResource);
    System.setProperty("droidbridge.e4mc.retro.required_native_name", descriptor.requiredNativeName);
    E4mcRetroConfigRecovery.recoverMalformedConfig();
    boolean ready = E4mcRetroNativeBootstrap.ensurePrepared(descriptor);
    prepared = ready;
    DbLanLog.info(loaderName + " DroidBridge-only gate passed package=" + verification.packageName);
    DbLanLog.info(loaderName + " e4mc Retro dependency detected; upstream JAR remains external and unmodified");
    DbLanLog.info(loaderName + " e4mc Retro descriptor source=" + descriptor.source
        + " quiche=" + descriptor.quicheVersion
        + " shadedClass=" + descriptor.quicheClassResource
        + " nativeName=" + descriptor.requiredNativeName);
    DbLanLog.info(loaderName + " loader-neutral LibPatcher shutdown/cloudflared patch active=true");
    DbLanLog.info(loaderName + " e4mc Retro Android native prepared=" + ready + " expectedQuiche=" + descriptor.quicheVersion);
    return ready;
  }
}
