/*
 * When the verification gate allows it, initialization checks that the e4mc classes can be found,
 * prepares its Android native library and turns off two of its config options through reflection.
 * Otherwise it only logs why the gate refused. The two static flags are written only in
 * onInitialize. Every outcome is reported through log, and no failure is rethrown.
 */
package ca.solsatra.droidbridgelan;

import net.fabricmc.api.ModInitializer;

public final class DroidBridgeLanMod implements ModInitializer {
    public static final String MOD_ID = "droidbridge_lan";
    /**
     * Volatile, so any thread that reads this after onInitialize sees the stored value.
     */
    private static volatile boolean allowed;
    private static volatile boolean e4mcPresent;

    @Override
    public void onInitialize() {
        DroidBridgeGate.Verification verification = DroidBridgeGate.verify();
        allowed = verification.allowed;
        if (allowed) {
            e4mcPresent = detectE4mc();
            // Returning here skips both the native preparation and the config override.
            if (!e4mcPresent) {
                log("required e4mc dependency was not detected");
                return;
            }
            boolean nativePrepared = AndroidE4mcNativeBootstrap.ensureLoaded();
            disableE4mcDialtoneOnAndroid();
            log("DroidBridge-only gate passed package=" + verification.packageName);
            log("official e4mc dependency detected; upstream JAR remains external and unmodified");
            log("e4mc Android native prepared=" + nativePrepared
                    + (nativePrepared ? " path=" + System.getProperty("link.e4mc.native_path") : ""));
        } else {
            log("DroidBridge-only gate denied: " + verification.reason);
        }
    }

    private static void disableE4mcDialtoneOnAndroid() {
        try {
            // Passing true runs Config's static initializer, so INSTANCE can be read right after.
            Class<?> configClass = Class.forName("link.e4mc.Config", true, DroidBridgeLanMod.class.getClassLoader());
            Object config = configClass.getField("INSTANCE").get(null);
            boolean hostOverride = setTrackedOverrideFalse(configClass, config, "dialtoneHostEnabled");
            // Each field is attempted separately, so a failure on the host field does not block
            // the player field.
            boolean playerOverride = setTrackedOverrideFalse(configClass, config, "dialtonePlayerEnabled");
            log("e4mc Android compatibility: Dialtone/iroh disabled for this runtime host=" + hostOverride
                    + " player=" + playerOverride + "; classic Quiclime remains enabled");
        } catch (Throwable error) {
            log("e4mc Android compatibility: failed to disable Dialtone/iroh: " + summarize(error));
        }
    }

    private static boolean setTrackedOverrideFalse(Class<?> configClass, Object config, String fieldName) {
        try {
            Object trackedValue = configClass.getField(fieldName).get(config);
            // Passing false is enough here, because only the Class object is needed to look up
            // setOverride.
            Class<?> trackedValueClass = Class.forName("folk.sisby.kaleido.lib.quiltconfig.api.values.TrackedValue",
                    false, DroidBridgeLanMod.class.getClassLoader());
            trackedValueClass.getMethod("setOverride", Object.class).invoke(trackedValue, Boolean.FALSE);
            return true;
        } catch (Throwable error) {
            log("e4mc Android compatibility: could not override " + fieldName + ": " + summarize(error));
            return false;
        }
    }

    private static boolean detectE4mc() {
        try {
            ClassLoader loader = DroidBridgeLanMod.class.getClassLoader();
            // Both classes are loaded without being initialized, so detection runs no e4mc static
            // code.
            Class.forName("link.e4mc.E4mcClient", false, loader);
            Class.forName("link.e4mc.QuiclimeSession", false, loader);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String summarize(Throwable error) {
        String message = error.getMessage();
        // With a null message this gives "IllegalStateException"; with the message "x" it gives
        // "IllegalStateException: x".
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    public static void log(String message) {
        DbLanLog.info(message);
    }
}
