/*
 * Copies a bundled arm64-v8a native library out of the class path into a versioned cache
 * directory, checks that it is a 64-bit little-endian AArch64 ELF whose SHA-256 equals a pinned
 * digest, and publishes its absolute path in the link.e4mc.native_path system property.
 * ensurePrepared is the entry point: it serializes work on a lock and records success in a
 * volatile flag, so later calls return at once. prepareInternal first accepts an already
 * configured path, then an already cached copy, and only otherwise extracts to a .part file,
 * validates it and moves it into place.
 */
package ca.solsatra.droidbridgelan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Stages the pinned Android arm64-v8a libnetty_quiche build into a cache
 * directory and points e4mc at it through the link.e4mc.native_path property.
 */
public final class AndroidE4mcNativeBootstrap {
    /**
     * Used as the last directory name under the cache root, so each value gets its own cache
     * folder.
     */
    private static final String ABI_VERSION = "0.0.74.Final.e4mc.1";
    private static final String RESOURCE =
            "META-INF/droidbridge/android-arm64-v8a/libnetty_quiche.so";
    /**
     * Lowercase hex digest, compared case-insensitively against both a configured override and the
     * staged file.
     */
    private static final String EXPECTED_SHA256 =
            "c6fa5084948d013d998d908ec4d5733f878c613107121a38594ef53e29f882fa";
    private static final Object LOCK = new Object();
    /**
     * Set once a verified library path is in place; volatile so the unsynchronized fast check in
     * ensurePrepared sees a write made under the lock.
     */
    private static volatile boolean ready;

    private AndroidE4mcNativeBootstrap() {
    }

    /**
     * The first test skips locking after success, and the second, inside the lock, stops a waiting
     * thread from repeating extraction. Any failure, including Errors, is logged and reported as
     * false, leaving ready unset so a later call retries.
     */
    public static boolean ensurePrepared() {
        if (ready) return true;
        synchronized (LOCK) {
            if (ready) return true;
            try {
                return prepareInternal();
            } catch (Throwable error) {
                DroidBridgeLanRuntime.log("e4mc Android native bootstrap failed: " + summarize(error));
                return false;
            }
        }
    }

    public static boolean ensureLoaded() {
        return ensurePrepared();
    }

    private static boolean prepareInternal() throws Exception {
        // An existing property is kept only if the file it names passes the same ELF and digest
        // checks; a mismatching path is logged and then replaced by the staged copy via configure.
        String override = System.getProperty("link.e4mc.native_path");
        if (override != null && !override.trim().isEmpty()) {
            File configured = new File(override);
            if (isExpectedNative(configured)) {
                ready = true;
                DroidBridgeLanRuntime.log("e4mc Android native override accepted path="
                        + configured.getAbsolutePath() + " sha256=" + EXPECTED_SHA256);
                return true;
            }
            DroidBridgeLanRuntime.log("e4mc Android native override ignored because it does not match the pinned arm64-v8a build: " + override);
        }

        File directory = nativeDir();
        // The second isDirectory check covers another process creating the directory between the
        // first check and mkdirs returning false.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("cannot create native cache " + directory);
        }
        File target = new File(directory, "libnetty_quiche.so");
        // A cached copy that already verifies is reused without reading the bundled resource.
        if (isExpectedNative(target)) {
            configure(target);
            DroidBridgeLanRuntime.log("e4mc Android bundled native cache accepted path=" + target.getAbsolutePath() + " sha256=" + EXPECTED_SHA256);
            return true;
        }

        // Extraction goes to a side file so the target is only replaced by a move after
        // validation; a leftover from an interrupted run is removed first.
        File temporary = new File(directory, target.getName() + ".part");
        if (temporary.exists() && !temporary.delete()) {
            throw new IllegalStateException("cannot replace stale native temp file " + temporary);
        }
        try (InputStream rawInput = AndroidE4mcNativeBootstrap.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (rawInput == null) throw new IllegalStateException("bundled Android native resource missing: " + RESOURCE);
            try (BufferedInputStream input = new BufferedInputStream(rawInput);
                 BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
                byte[] buffer = new byte[32 * 1024];
                long copied = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // Caps extraction at 64 MiB (67,108,864 bytes). The check runs before each
                    // write, so no more than the cap is written; a partial .part file is left for
                    // the next run's cleanup.
                    if (copied > 64L * 1024L * 1024L) throw new IllegalStateException("bundled native exceeds 64 MiB");
                    output.write(buffer, 0, read);
                }
            }
        }
        // The header check runs before hashing so a wrong-architecture file fails with its own
        // message; both failures delete the temp file.
        if (!isAarch64Elf(temporary)) {
            temporary.delete();
            throw new IllegalStateException("bundled native is not ELF64 little-endian AArch64");
        }
        String actual = sha256(temporary);
        if (!EXPECTED_SHA256.equalsIgnoreCase(actual)) {
            temporary.delete();
            throw new SecurityException("bundled native SHA-256 mismatch expected=" + EXPECTED_SHA256 + " actual=" + actual);
        }
        try {
            // An atomic move is tried first; if the file system rejects it, a plain replacing move
            // is used.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        configure(target);
        DroidBridgeLanRuntime.log("e4mc Android bundled native staged path=" + target.getAbsolutePath() + " bytes=" + target.length() + " sha256=" + EXPECTED_SHA256);
        return true;
    }

    private static void configure(File file) {
        // The false owner-only argument grants read and execute to all users; the return values
        // are ignored.
        file.setReadable(true, false);
        file.setExecutable(true, false);
        System.setProperty("link.e4mc.native_path", file.getAbsolutePath());
        ready = true;
    }

    /**
     * Returns false for missing, short, non-AArch64 or unreadable files, and for any hash
     * mismatch.
     */
    private static boolean isExpectedNative(File file) {
        if (!isAarch64Elf(file)) return false;
        try { return EXPECTED_SHA256.equalsIgnoreCase(sha256(file)); }
        catch (Exception ignored) { return false; }
    }

    private static File nativeDir() {
        // Falls back to user.home, then the current directory, when tmpdir is unset or blank; e.g.
        // tmpdir /data/x gives /data/x/droidbridge-e4mc-native/0.0.74.Final.e4mc.1.
        String tmp = System.getProperty("java.io.tmpdir");
        if (tmp == null || tmp.trim().isEmpty()) tmp = System.getProperty("user.home", ".");
        return new File(new File(tmp, "droidbridge-e4mc-native"), ABI_VERSION);
    }

    private static boolean isAarch64Elf(File file) {
        // Files under 64 bytes are rejected, that being the size of an ELF64 header.
        if (file == null || !file.isFile() || file.length() < 64L) return false;
        byte[] h = new byte[20];
        try (FileInputStream input = new FileInputStream(file)) {
            if (input.read(h) != h.length) return false;
        } catch (Exception ignored) { return false; }
        // Bytes 0-3 are the ELF magic, byte 4 equal to 2 marks the 64-bit class, and byte 5 equal
        // to 1 marks little-endian data. Bytes 18-19 hold e_machine as a little-endian 16-bit
        // value that must equal 183, AArch64. A short read returns false.
        return (h[0] & 255) == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
                && (h[4] & 255) == 2 && (h[5] & 255) == 1
                && ((h[18] & 255) | ((h[19] & 255) << 8)) == 183;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder(64);
        // Each byte is masked to 0-255 and printed as two lowercase hex digits, giving 64
        // characters; e.g. byte -1 becomes "ff".
        for (byte b : digest.digest()) builder.append(String.format(Locale.ROOT, "%02x", b & 255));
        return builder.toString();
    }

    /**
     * Formats a throwable as SimpleName, or SimpleName: message, for log lines.
     */
    private static String summarize(Throwable error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
