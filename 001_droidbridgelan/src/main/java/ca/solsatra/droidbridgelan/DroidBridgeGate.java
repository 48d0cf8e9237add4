/*
 * Decides whether this JVM may be prepared: it needs a Linux OS name, the DroidBridgeLibPatcher
 * agent class at a code location naming it, two system-property markers, and a DroidBridge
 * launcher package name in the JVM's paths. verify() checks these in that order and returns a
 * failed Verification with its reason at the first miss, or an allowed one carrying the matched
 * package and agent location.
 */
package ca.solsatra.droidbridgelan;

import java.net.URL;
import java.util.Locale;

final class DroidBridgeGate {
  static final String RELEASE_PACKAGE = "ca.solsatra.droidbridgelauncher";
  static final String DEBUG_PACKAGE = "ca.solsatra.droidbridgelauncher.debug";

  private DroidBridgeGate() {
  }

  static Verification verify() {
    if (!value("os.name").toLowerCase(Locale.ROOT).contains("linux")) {
      return Verification.fail("not an Android/Linux JVM");
    }
    Class<?> agent;
    String agentSource = "";
    try {
      // Loading with initialize=false through the system loader only tests that the agent class is
      // present, without running its static code.
      agent = Class.forName("com.mio.libpatcher.MainAgent", false, ClassLoader.getSystemClassLoader());
    } catch (Throwable t) {
      return Verification.fail("DroidBridgeLibPatcher javaagent is not attached");
    }
    try {
      if (agent.getProtectionDomain() != null && agent.getProtectionDomain().getCodeSource() != null) {
        URL location = agent.getProtectionDomain().getCodeSource().getLocation();
        agentSource = location == null ? "" : location.toString();
      }
    } catch (Throwable ignored) {
    }
    // With no code-source location, the URL of the class file resource is used instead; both
    // include the jar path tested below.
    if (agentSource.length() == 0) {
      try {
        URL resource = ClassLoader.getSystemResource("com/mio/libpatcher/MainAgent.class");
        agentSource = resource == null ? "" : resource.toString();
      } catch (Throwable ignored) {
      }
    }
    // An empty location after both lookups fails here too.
    if (!agentSource.contains("DroidBridgeLibPatcher")) {
      return Verification.fail("javaagent is not DroidBridgeLibPatcher");
    }
    String retroAgent = value("droidbridge.e4mc.retro.agent");
    String libPatcherVersion = value("droidbridge.libpatcher.version");
    if (!"universal-v1".equals(retroAgent)) {
      return Verification.fail("DroidBridgeLibPatcher 299+ universal e4mc Retro agent is not active");
    }
    try {
      // An empty or non-numeric marker makes parseInt throw, which gives the missing-or-invalid
      // reason; " 301 " trims to 301 and passes.
      if (Integer.parseInt(libPatcherVersion.trim()) < 299) {
        return Verification.fail("DroidBridgeLibPatcher 299+ is required");
      }
    } catch (Throwable t) {
      return Verification.fail("DroidBridgeLibPatcher version marker is missing or invalid");
    }
    String jvmEvidence = value("java.io.tmpdir") + "\n"
        + value("user.home") + "\n"
        + value("java.library.path") + "\n"
        + value("user.dir") + "\n"
        + agentSource;
    // The package must be a whole path segment or be followed by '-': a path with
    // "/ca.solsatra.droidbridgelauncher.debug/" sets debug but not release, because '.' follows
    // the release name there.
    boolean release = jvmEvidence.contains("/" + RELEASE_PACKAGE + "/") || jvmEvidence.contains("/" + RELEASE_PACKAGE + "-");
    boolean debug = jvmEvidence.contains("/" + DEBUG_PACKAGE + "/") || jvmEvidence.contains("/" + DEBUG_PACKAGE + "-");
    if (!release && !debug) {
      return Verification.fail("JVM is not inside the DroidBridge Android app sandbox");
    }
    // When both packages match, the debug name is reported.
    return Verification.ok(debug ? DEBUG_PACKAGE : RELEASE_PACKAGE, agentSource);
  }

  /**
   * Never returns null: an absent key gives the empty default, and an exception from the lookup
   * also gives "".
   */
  private static String value(String key) {
    try {
      return String.valueOf(System.getProperty(key, ""));
    } catch (Throwable ignored) {
      return "";
    }
  }

  static final class Verification {
    final boolean allowed;
    final String packageName;
    final String agentSource;
    final String reason;

    private Verification(boolean allowed, String packageName, String agentSource, String reason) {
      this.allowed = allowed;
      this.packageName = packageName;
      this.agentSource = agentSource;
      this.reason = reason;
    }

    static Verification ok(String packageName, String agentSource) {
      return new Verification(true, packageName, agentSource, "ok");
    }

    static Verification fail(String reason) {
      return new Verification(false, "", "", reason);
    }
  }
}
