/*
 * Coordinates startup for the compatibility mod. prepare checks DroidBridgeGate, repairs a
 * malformed e4mc config and stages the native library; initialize re-checks the gate, confirms
 * e4mc classes are present and turns off the two Dialtone settings through reflection. Both
 * methods are synchronized and guarded by their flags, and initialize calls prepare itself when
 * needed, so a loader may call initialize alone.
 */
package ca.solsatra.droidbridgelan;

public final class DroidBridgeLanRuntime {
    public static final String MOD_ID = "droidbridge_lan";

    private static volatile boolean prepared;
    private static volatile boolean initialized;

    private DroidBridgeLanRuntime() {
    }

    /**
     * Performs the Android-only preflight: moves a malformed e4mc config aside
     * and stages the pinned native library.
     */
    public static synchronized boolean prepare(String side) {
        // prepared is only set when the native is staged, so a failed run is retried by the next
        // call.
        if (prepared) return true;
        DroidBridgeGate.Verification gate = DroidBridgeGate.verify();
        if (!gate.allowed) {
            log(side + " compatibility preparation skipped: " + gate.reason);
            return false;
        }
        // The config check runs before e4mc reads its file, whether or not native staging succeeds
        // afterwards.
        E4mcConfigRecovery.recoverMalformedConfig();
        // Stage and pin the Android/aarch64 native before e4mc loads it.
        boolean nativeReady = AndroidE4mcNativeBootstrap.ensurePrepared();
        prepared = nativeReady;
        log(side + " Android e4mc compatibility nativePrepared=" + nativeReady);
        return nativeReady;
    }

    public static synchronized void initialize(String side) {
        if (initialized) return;
        DroidBridgeGate.Verification gate = DroidBridgeGate.verify();
        if (!gate.allowed) {
            log(side + " DroidBridge-only gate denied: " + gate.reason);
            return;
        }
        // A failed prepare does not stop initialization; the prepared= log line below reports the
        // outcome.
        if (!prepared) prepare(side);
        if (!detectE4mc()) {
            log(side + " required e4mc dependency was not detected");
            return;
        }
        // Disable only the Dialtone settings at runtime; classic Quiclime stays
        // enabled and no e4mc bytes are modified.
        disableE4mcDialtoneOnAndroid();
        // Marked initialized only once e4mc is found, so a missing e4mc leaves later calls free to
        // retry.
        initialized = true;
        log(side + " DroidBridge-only gate passed package=" + gate.packageName);
        log(side + " official e4mc dependency detected; upstream JAR remains external and unmodified");
        String nativePath = System.getProperty("link.e4mc.native_path");
        log(side + " e4mc Android native prepared=" + prepared
                + (nativePath == null || nativePath.isEmpty() ? "" : " path=" + nativePath));
    }

    private static void disableE4mcDialtoneOnAndroid() {
        try {
            Class<?> config = DbClassAccess.find("link.e4mc.Config", true);
            // INSTANCE is read as a public static field, after Config has been loaded and
            // initialized.
            Object instance = config.getField("INSTANCE").get(null);
            boolean hostOff = setTrackedOverrideFalse(config, instance, "dialtoneHostEnabled");
            boolean playerOff = setTrackedOverrideFalse(config, instance, "dialtonePlayerEnabled");
            log("e4mc Android compatibility: Dialtone/iroh disabled for this runtime host="
                    + hostOff + " player=" + playerOff + "; classic Quiclime remains enabled");
        } catch (Throwable error) {
            log("e4mc Android compatibility: failed to disable Dialtone/iroh: " + summarize(error));
        }
    }

    private static boolean setTrackedOverrideFalse(Class<?> config, Object instance, String fieldName) {
        try {
            // Each field holds a TrackedValue whose setOverride is looked up reflectively, with no
            // compile-time reference to Kaleido. Failures are logged per field and return false
            // without affecting the other field.
            Object tracked = config.getField(fieldName).get(instance);
            Class<?> trackedValueClass = DbClassAccess.find("folk.sisby.kaleido.lib.quiltconfig.api.values.TrackedValue", false);
            trackedValueClass.getMethod("setOverride", Object.class).invoke(tracked, Boolean.FALSE);
            return true;
        } catch (Throwable error) {
            log("e4mc Android compatibility: could not override " + fieldName + ": " + summarize(error));
            return false;
        }
    }

    /**
     * True only when both E4mcClient and QuiclimeSession resolve through DbClassAccess.
     */
    private static boolean detectE4mc() {
        try {
            // Only look the classes up; do not initialize upstream classes here.
            DbClassAccess.find("link.e4mc.E4mcClient", false);
            DbClassAccess.find("link.e4mc.QuiclimeSession", false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String summarize(Throwable error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    public static void log(String message) {
        DbLanLog.info(message);
    }
}
