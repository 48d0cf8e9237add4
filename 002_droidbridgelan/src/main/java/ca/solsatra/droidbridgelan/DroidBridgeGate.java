/*
 * Decides whether the JVM runs in the expected Android launcher environment, returning a
 * Verification rather than throwing. verify checks, in order, that os.name contains linux, that
 * com.mio.libpatcher.MainAgent is on the system class loader and comes from a location containing
 * DroidBridgeLibPatcher, and that some path property contains one of two package directory names.
 * The first failed check supplies the reason.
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
            // Loaded with initialize false, so the agent's static initializer does not run just
            // for this check.
            agent = Class.forName("com.mio.libpatcher.MainAgent", false, ClassLoader.getSystemClassLoader());
        } catch (Throwable ignored) {
            return Verification.fail("DroidBridgeLibPatcher javaagent is not attached");
        }
        try {
            if (agent.getProtectionDomain() != null && agent.getProtectionDomain().getCodeSource() != null) {
                URL location = agent.getProtectionDomain().getCodeSource().getLocation();
                agentSource = location == null ? "" : location.toString();
            }
        } catch (Throwable ignored) {
        }
        // When the protection domain gives no location, the class's resource URL on the system
        // loader is used instead.
        if (agentSource.isEmpty()) {
            try {
                URL resource = ClassLoader.getSystemResource("com/mio/libpatcher/MainAgent.class");
                agentSource = resource == null ? "" : resource.toString();
            } catch (Throwable ignored) {
            }
        }
        if (!agentSource.contains("DroidBridgeLibPatcher")) {
            return Verification.fail("javaagent is not DroidBridgeLibPatcher");
        }

        String sandbox = value("java.io.tmpdir") + "\n"
                + value("user.home") + "\n"
                + value("java.library.path") + "\n"
                + value("user.dir") + "\n"
                + agentSource;
        // A match needs the package name followed by / or -, so a path containing
        // /ca.solsatra.droidbridgelauncher.debug/ matches only the debug check; debug wins if both
        // appear.
        boolean release = sandbox.contains("/" + RELEASE_PACKAGE + "/") || sandbox.contains("/" + RELEASE_PACKAGE + "-");
        boolean debug = sandbox.contains("/" + DEBUG_PACKAGE + "/") || sandbox.contains("/" + DEBUG_PACKAGE + "-");
        if (!release && !debug) {
            return Verification.fail("JVM is not inside the DroidBridge Android app sandbox");
        }
        return Verification.ok(debug ? DEBUG_PACKAGE : RELEASE_PACKAGE, agentSource);
    }

    private static String value(String key) {
        try {
            // Any exception, such as a security manager refusal, yields an empty string.
            return String.valueOf(System.getProperty(key, ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Failed results carry empty package and agent source strings; the reason is "ok" on success.
     */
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
