/*
 * Finds an AArch64 Netty Quiche native library that passes verification and publishes its absolute
 * path in the link.e4mc.native_path system property. ensurePrepared tries candidates in a fixed
 * order: an explicit override, then a host hint, then a directory search, then extraction from an
 * installed APK. The first candidate that passes isExpectedNative wins. Each accepted file goes
 * through stageWithRequiredBasename or extractExpectedNativeFromApk, so the published path always
 * carries the descriptor's required basename. Copies live in one shared directory under
 * java.io.tmpdir, and new files are written to a ".tmp" sibling, verified, and then renamed.
 * Verification either matches a pinned SHA-256 or passes ELF checks on the raw bytes.
 */
package ca.solsatra.droidbridgelan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Locates the e4mc Retro 0.0.73 aarch64 Quiche native and exposes it through
 * link.e4mc.native_path:
 *
 *   1) accept an explicit override / DroidBridge hint only if it is the proven 0.0.73 Android native;
 *   2) otherwise search the launcher native directory, the library paths and the
 *      directories of libraries listed in /proc/self/maps; and
 *   3) if that fails, recover from the DroidBridge base/split APK and stage the
 *      proven native under the required JNI basename.
 *
 * This class never loads the native itself.
 */
final class E4mcRetroNativeBootstrap {
    /**
     * Read first as a user override, then overwritten with the verified, correctly named path once
     * preparation succeeds.
     */
    static final String NATIVE_PROPERTY = "link.e4mc.native_path";
    /**
     * Second-priority file path. It is used only when it verifies, and only after the
     * NATIVE_PROPERTY override has been rejected or could not be staged.
     */
    static final String DROIDBRIDGE_HINT_PROPERTY = "droidbridge.e4mc.retro.native_path";
    /**
     * Single APK path. Any "!" suffix inside the APK is stripped by addApkPath.
     */
    static final String DROIDBRIDGE_SOURCE_APK_PROPERTY = "droidbridge.e4mc.retro.source_apk";
    /**
     * List of APK paths joined by DROIDBRIDGE_APK_LIST_SEPARATOR. Empty parts are skipped.
     */
    static final String DROIDBRIDGE_SPLIT_APKS_PROPERTY = "droidbridge.e4mc.retro.split_apks";
    /**
     * Native library directory searched first by findLauncherNative. findDroidBridgeApks also uses
     * it to find APKs two levels up.
     */
    static final String DROIDBRIDGE_NATIVE_DIR_PROPERTY = "droidbridge.e4mc.retro.native_library_dir";
    /**
     * Quoted with Pattern.quote before splitting, so it is matched literally and not as a regex.
     */
    static final String DROIDBRIDGE_APK_LIST_SEPARATOR = ";";
    /**
     * Second file name tried in each directory and APK, after the descriptor's required name.
     */
    static final String PACKAGED_NATIVE_NAME =
        "libdev_xhyrom_e4mc_shadow_netty_quiche.so";
    /**
     * Last file name tried in each directory and APK.
     */
    static final String LEGACY_SOURCE_NATIVE_NAME = "libnetty_quiche_retro.so";
    /**
     * Lowercase hex digest. A file whose SHA-256 equals it, ignoring case, is accepted without the
     * structural ELF checks.
     */
    static final String EXPECTED_NATIVE_SHA256 =
        "0315a1a72d275ef9d10aaf46c17b382f77d0364430e70e7928906e20a057d6ae";
    /**
     * Hex string converted by hexToBytes and then searched for as raw bytes anywhere in the image.
     */
    static final String EXPECTED_NATIVE_BUILD_ID =
        "bffe106cf8ae929f17c4f25851a782bd2e696459";
    /**
     * Searched as an ASCII byte sequence anywhere in the image. It is not parsed out of the
     * dynamic section.
     */
    static final String EXPECTED_NATIVE_SONAME =
        "libnetty_quiche-0.0.73.Final.so";
    /**
     * 16 KiB, or 16384. Each PT_LOAD segment's p_align must be at least this, and its offset and
     * address must agree modulo this value.
     */
    static final long MIN_PAGE_ALIGNMENT = 16L * 1024L;
    /**
     * 64 MiB, or 67108864 bytes. This caps both APK entry extraction and in-memory reads for
     * verification.
     */
    static final long MAX_NATIVE_BYTES = 64L * 1024L * 1024L;

    private E4mcRetroNativeBootstrap() {
    }

    /**
     * Returns true only after NATIVE_PROPERTY holds the absolute path of a verified file named
     * requiredNativeName. Every failure, including any Throwable, is logged and returns false, so
     * callers never see an exception. A valid override whose staging fails does not end the
     * search; control falls through to the hint and then to discovery.
     */
    static boolean ensurePrepared(E4mcRetroDescriptor descriptor) {
        try {
            if (descriptor == null) {
                DbLanLog.info("e4mc Retro descriptor is missing");
                return false;
            }

            // Exact string match. Any other Quiche version, or a null one, stops before any file
            // is touched.
            if (!"0.0.73.Final".equals(descriptor.quicheVersion)) {
                DbLanLog.info("e4mc Retro Quiche ABI is unsupported: detected="
                    + descriptor.quicheVersion
                    + " supported="
                    + "0.0.73.Final");
                return false;
            }

            // Basename the loader expects. Every accepted file is exposed under this name, copying
            // it into the temp staging directory if needed.
            final String requiredNativeName = descriptor.requiredNativeName;

            // Whitespace-only values count as unset. The value is trimmed before it becomes a
            // File.
            final String explicit = System.getProperty(NATIVE_PROPERTY, "");
            if (explicit != null && explicit.trim().length() > 0) {
                final File provided = new File(explicit.trim());
                // Verification comes before staging, so a wrong override is only logged and never
                // copied.
                if (isExpectedNative(provided)) {
                    final File loadPath = stageWithRequiredBasename(provided, requiredNativeName);
                    if (loadPath != null) {
                        // Replaces the user's value with the staged path. For example, an override
                        // "/x/libq.so" whose basename differs becomes
                        // tmpdir/droidbridge-e4mc-retro/0.0.73.Final/<required name>.
                        System.setProperty(NATIVE_PROPERTY, loadPath.getAbsolutePath());
                        DbLanLog.info("accepted e4mc Retro Android native override source="
                            + provided.getAbsolutePath()
                            + " loadPath="
                            + loadPath.getAbsolutePath());
                        return true;
                    }
                } else {
                    DbLanLog.info("ignoring incompatible e4mc Retro native override path=" + explicit);
                }
            }

            // Same acceptance rules as the override. It is reached only when no override was set,
            // the override failed verification, or staging it returned null.
            final String droidBridgeHint = System.getProperty(DROIDBRIDGE_HINT_PROPERTY, "");
            if (droidBridgeHint != null && droidBridgeHint.trim().length() > 0) {
                final File provided = new File(droidBridgeHint.trim());
                if (isExpectedNative(provided)) {
                    final File loadPath = stageWithRequiredBasename(provided, requiredNativeName);
                    if (loadPath != null) {
                        System.setProperty(NATIVE_PROPERTY, loadPath.getAbsolutePath());
                        DbLanLog.info("promoted verified DroidBridge e4mc Retro native hint source="
                            + provided.getAbsolutePath()
                            + " loadPath="
                            + loadPath.getAbsolutePath());
                        return true;
                    }
                } else {
                    DbLanLog.info("ignoring incompatible DroidBridge e4mc Retro native hint path="
                        + droidBridgeHint);
                }
            }

            // Directory search first. APK extraction runs only if no directory holds a verified
            // copy.
            File found = findLauncherNative(requiredNativeName);
            if (found == null) {
                // Can reuse a copy already staged by an earlier run before it opens any APK.
                found = stageLauncherNativeFromApk(requiredNativeName);
            }
            if (found == null) {
                DbLanLog.info("e4mc Retro Android native not found. DroidBridge Launcher must package "
                    + PACKAGED_NATIVE_NAME
                    + " in jniLibs/arm64-v8a and use LibPatcher 299+");
                return false;
            }

            // found was already verified and named by the helper that returned it.
            System.setProperty(NATIVE_PROPERTY, found.getAbsolutePath());
            DbLanLog.info("prepared e4mc Retro Android native path="
                + found.getAbsolutePath()
                + " requiredBasename="
                + requiredNativeName
                + " sha256="
                + EXPECTED_NATIVE_SHA256);
            return true;
        } catch (Throwable t) {
            // Catch-all so a missing class, I/O error or parse failure never escapes to the
            // caller.
            DbLanLog.info("e4mc Retro Android native preparation failed: " + summarize(t));
            return false;
        }
    }

    /**
     * Searches in order: the owner native dir property, each entry of java.library.path, each
     * entry of org.lwjgl.librarypath, then the parent directory of every .so mapped into this
     * process. The first directory yielding a verified file wins, and the returned file is already
     * staged under the required basename. Returns null if nothing matches.
     */
    private static File findLauncherNative(String requiredNativeName) {
        // Highest-priority directory, checked before any library path.
        final String ownerNativeDir = System.getProperty(DROIDBRIDGE_NATIVE_DIR_PROPERTY, "");
        if (ownerNativeDir != null && ownerNativeDir.trim().length() > 0) {
            final File found = findExpectedNativeInDir(new File(ownerNativeDir.trim()), requiredNativeName);
            if (found != null) return found;
        }

        // Both properties are split the same way. Blank entries, for example from "a::b", are
        // skipped.
        final String[] libraryPaths = new String[] {
            System.getProperty("java.library.path", ""),
            System.getProperty("org.lwjgl.librarypath", "")
        };
        for (String libraryPath : libraryPaths) {
            if (libraryPath == null || libraryPath.trim().length() == 0) continue;
            // The path separator is quoted because split takes a regular expression.
            final String[] dirs = libraryPath.split(Pattern.quote(File.pathSeparator));
            for (String dir : dirs) {
                if (dir == null || dir.trim().length() == 0) continue;
                final File found = findExpectedNativeInDir(new File(dir.trim()), requiredNativeName);
                if (found != null) return found;
            }
        }

        // Reader is closed in finally even when a line triggers an early return.
        BufferedReader reader = null;
        try {
            final File maps = new File("/proc/self/maps");
            if (maps.isFile()) {
                reader = new BufferedReader(new FileReader(maps));
                String line;
                while ((line = reader.readLine()) != null) {
                    final String mapped = mappedPath(line);
                    // Mappings inside an APK look like "/x/base.apk!/lib/..."; their parent is not
                    // a real directory, so they are skipped here. findDroidBridgeApks handles them
                    // instead.
                    if (mapped.length() == 0 || mapped.indexOf(".apk!") >= 0) continue;
                    if (!mapped.endsWith(".so")) continue;
                    final File loaded = new File(mapped);
                    final File dir = loaded.getParentFile();
                    // Several .so files in one directory cause that directory to be checked
                    // repeatedly. Each check stops at the first verified name.
                    if (dir == null || !dir.isDirectory()) continue;
                    final File found = findExpectedNativeInDir(dir, requiredNativeName);
                    if (found != null) {
                        DbLanLog.info("found verified e4mc Retro native beside loaded Android library="
                            + loaded.getAbsolutePath());
                        return found;
                    }
                }
            }
        } catch (Throwable ignored) {
            // /proc/self/maps is only a discovery aid, so failures here are ignored.
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns null for a null or non-directory argument. Candidates are tried in array order, so a
     * file already carrying the required name is preferred because it needs no copy.
     */
    private static File findExpectedNativeInDir(File dir, String requiredNativeName) {
        if (dir == null || !dir.isDirectory()) return null;

        // Accept any known file name, but expose the verified bytes under the
        // required JNI basename.
        final String[] candidates = new String[] {
            requiredNativeName,
            PACKAGED_NATIVE_NAME,
            LEGACY_SOURCE_NATIVE_NAME
        };
        for (String name : candidates) {
            if (name == null || name.length() == 0) continue;
            final File file = new File(dir, name);
            if (isExpectedNative(file)) {
                // A verified file that cannot be staged does not stop the loop; the next candidate
                // name is still tried.
                final File loadPath = stageWithRequiredBasename(file, requiredNativeName);
                if (loadPath != null) {
                    return loadPath;
                }
            }
        }
        return null;
    }

    /**
     * Fallback that pulls the native out of an installed APK into the shared staging directory. It
     * returns the staged file or null, logging why no APK produced one, and any Throwable is
     * caught and logged.
     */
    private static File stageLauncherNativeFromApk(String requiredNativeName) {
        try {
            // The same path that stageWithRequiredBasename writes, so a copy made by either route
            // is reused here.
            final File staged = stagedNativeFile(requiredNativeName);
            if (isExpectedNative(staged)) {
                makeLoadable(staged);
                DbLanLog.info("using cached e4mc Retro Android native staged from DroidBridge APK path="
                    + staged.getAbsolutePath());
                return staged;
            }

            // APKs are tried in discovery order, and the first one yielding a verified entry wins.
            final ArrayList<File> apks = findDroidBridgeApks();
            for (File apk : apks) {
                final File candidate = extractExpectedNativeFromApk(apk, staged, requiredNativeName);
                if (candidate != null) {
                    DbLanLog.info("staged verified e4mc Retro Android native from DroidBridge APK="
                        + apk.getAbsolutePath()
                        + " path="
                        + candidate.getAbsolutePath());
                    return candidate;
                }
            }

            // Distinguishes "no APK found" from "APKs found but none matched" in the log.
            if (apks.size() == 0) {
                DbLanLog.info("unable to locate DroidBridge base/split APK while recovering e4mc Retro native");
            } else {
                DbLanLog.info("DroidBridge APK candidates did not contain a compatible e4mc Retro native entry");
            }
        } catch (Throwable t) {
            DbLanLog.info("e4mc Retro APK-native recovery failed: " + summarize(t));
        }
        return null;
    }

    /**
     * Builds java.io.tmpdir/droidbridge-e4mc-retro/0.0.73.Final/<requiredNativeName>, creating the
     * directory if needed. Because the directory is keyed on the Quiche version, staged copies for
     * this version share one location.
     */
    private static File stagedNativeFile(String requiredNativeName) {
        // Falls back to the current directory when the property is unset.
        final String tmp = System.getProperty("java.io.tmpdir", ".");
        final File dir = new File(tmp, "droidbridge-e4mc-retro/0.0.73.Final");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, requiredNativeName);
    }

    /**
     * Returns a verified file named requiredNativeName, or null. The source is used in place when
     * its name already matches. Otherwise a verified copy already in the staging directory is
     * reused. Failing both, the source is copied through a ".tmp" file that is verified before and
     * after the rename, so the target never keeps unverified bytes.
     */
    private static File stageWithRequiredBasename(File source, String requiredNativeName) {
        try {
            if (!isExpectedNative(source)) return null;
            // No copy when the name already matches. Only permission bits are adjusted.
            if (requiredNativeName.equals(source.getName())) {
                makeLoadable(source);
                return source;
            }

            // An existing staged file that verifies is reused without comparing it to source; both
            // passed the same check.
            final File target = stagedNativeFile(requiredNativeName);
            if (isExpectedNative(target)) {
                makeLoadable(target);
                return target;
            }

            // Writing to a sibling and renaming means a half-written file never carries the final
            // name.
            final File tmp = new File(target.getParentFile(), requiredNativeName + ".tmp");
            if (tmp.exists()) tmp.delete();
            copyFile(source, tmp);
            if (!isExpectedNative(tmp)) {
                tmp.delete();
                return null;
            }
            if (target.exists()) target.delete();
            // If rename fails, the bytes are copied instead and the temp file is removed.
            if (!tmp.renameTo(target)) {
                copyFile(tmp, target);
                tmp.delete();
            }
            // Rechecked after the move so a short or failed copy is deleted rather than returned.
            if (!isExpectedNative(target)) {
                target.delete();
                return null;
            }
            makeLoadable(target);
            DbLanLog.info("staged e4mc Retro native under required shaded JNI basename source="
                + source.getAbsolutePath()
                + " target="
                + target.getAbsolutePath());
            return target;
        } catch (Throwable t) {
            DbLanLog.info("unable to stage e4mc Retro native under required basename="
                + requiredNativeName
                + " reason="
                + summarize(t));
            return null;
        }
    }

    /**
     * Collects candidate APK files from explicit properties, APKs near native library directories,
     * and APK paths seen in /proc/self/maps. Paths are canonicalized and de-duplicated, and
     * insertion order is kept, so explicit properties are tried first. Only paths that exist as
     * regular files are returned, and the list is logged when non-empty.
     */
    private static ArrayList<File> findDroidBridgeApks() {
        // LinkedHashSet drops repeated canonical paths while keeping first-seen order.
        final LinkedHashSet<String> candidates = new LinkedHashSet<>();

        // The source APK goes in first, so it is tried before any split or discovered APK.
        addApkPath(candidates, System.getProperty(DROIDBRIDGE_SOURCE_APK_PROPERTY, ""));

        final String splitApks = System.getProperty(DROIDBRIDGE_SPLIT_APKS_PROPERTY, "");
        if (splitApks != null && splitApks.trim().length() > 0) {
            final String[] parts = splitApks.split(Pattern.quote(DROIDBRIDGE_APK_LIST_SEPARATOR));
            for (String part : parts) addApkPath(candidates, part);
        }

        final String nativeDir = System.getProperty(DROIDBRIDGE_NATIVE_DIR_PROPERTY, "");
        if (nativeDir != null && nativeDir.trim().length() > 0) {
            // Uses the grandparent of the native dir; see addApksNearNativeDir.
            addApksNearNativeDir(candidates, nativeDir.trim());
        }

        final String[] libraryPaths = new String[] {
            System.getProperty("java.library.path", ""),
            System.getProperty("org.lwjgl.librarypath", "")
        };
        for (String libraryPath : libraryPaths) {
            if (libraryPath == null || libraryPath.trim().length() == 0) continue;
            final String[] dirs = libraryPath.split(Pattern.quote(File.pathSeparator));
            for (String dir : dirs) addApksNearNativeDir(candidates, dir);
        }

        BufferedReader reader = null;
        try {
            final File maps = new File("/proc/self/maps");
            if (maps.isFile()) {
                reader = new BufferedReader(new FileReader(maps));
                String line;
                while ((line = reader.readLine()) != null) {
                    final String mapped = mappedPath(line);
                    if (mapped.length() == 0) continue;
                    // Cuts after ".apk", keeping the four characters of the extension. For
                    // example, "/x/base.apk!/lib/a.so" becomes "/x/base.apk". addApkPath then
                    // insists on an existing file ending in ".apk".
                    final int apkEnd = mapped.indexOf(".apk");
                    if (apkEnd >= 0) {
                        addApkPath(candidates, mapped.substring(0, apkEnd + 4));
                    }
                    // A loaded .so outside an APK also points at an install directory whose APKs
                    // may be two levels up.
                    if (mapped.endsWith(".so")) {
                        final File dir = new File(mapped).getParentFile();
                        if (dir != null) addApksNearNativeDir(candidates, dir.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable ignored) {
            // Maps are optional here.
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Throwable ignored) {}
            }
        }

        // Filtered again because paths were checked when added but may have vanished since.
        final ArrayList<File> result = new ArrayList<File>();
        for (String path : candidates) {
            final File file = new File(path);
            if (file.isFile()) result.add(file);
        }
        if (result.size() > 0) {
            final StringBuilder names = new StringBuilder();
            for (File apk : result) {
                if (names.length() > 0) names.append(", ");
                names.append(apk.getAbsolutePath());
            }
            DbLanLog.info("e4mc Retro APK candidates=" + names);
        }
        return result;
    }

    /**
     * Adds the canonical path of an existing .apk file to out. Blank input is ignored, and
     * anything after ".apk!" is removed first.
     */
    private static void addApkPath(Set<String> out, String path) {
        if (path == null || path.trim().length() == 0) return;
        final String cleaned = path.trim();
        final int bang = cleaned.indexOf(".apk!");
        // Example: "/x/base.apk!/lib/q.so" becomes "/x/base.apk"; a path without ".apk!" is kept
        // whole.
        final String apkPath = bang >= 0 ? cleaned.substring(0, bang + 4) : cleaned;
        final File file = new File(apkPath);
        // The extension check ignores case, so "BASE.APK" is accepted.
        if (file.isFile() && apkPath.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            out.add(canonical(file));
        }
    }

    /**
     * Extracts the file path from one /proc/self/maps line: everything from the first '/' on,
     * trimmed. Lines with no '/' (anonymous mappings) give "". Example: "7f00-7f10 r-xp 0 fd:01 9
     * /a/lib/x.so" gives "/a/lib/x.so".
     */
    private static String mappedPath(String mapsLine) {
        if (mapsLine == null) return "";
        final int slash = mapsLine.indexOf('/');
        if (slash < 0) return "";
        String path = mapsLine.substring(slash).trim();
        // A mapped file removed from disk shows " (deleted)" after its path, so the suffix is cut
        // off.
        final int deleted = path.indexOf(" (deleted)");
        if (deleted >= 0) path = path.substring(0, deleted);
        return path;
    }

    private static void addApksNearNativeDir(Set<String> out, String nativeDir) {
        if (nativeDir == null || nativeDir.trim().length() == 0) return;
        final File lib = new File(nativeDir.trim());
        if (!lib.isDirectory()) return;
        // Both parent levels must exist; a root-level directory has none.
        final File apkRoot = lib.getParentFile() == null ? null : lib.getParentFile().getParentFile();
        if (apkRoot == null || !apkRoot.isDirectory()) return;

        final File base = new File(apkRoot, "base.apk");
        if (base.isFile()) out.add(canonical(base));

        // listFiles returns null on an I/O error, which is treated as no children.
        final File[] children = apkRoot.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child == null || !child.isFile()) continue;
            if (child.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                out.add(canonical(child));
            }
        }
    }

    /**
     * Copies one native entry from apk to target via a ".tmp" sibling, bounded to
     * MAX_NATIVE_BYTES. It verifies the copy, renames it, and returns the verified target. Any
     * failure deletes the temp file and returns null; the zip and streams are always closed in
     * finally.
     */
    private static File extractExpectedNativeFromApk(File apk, File target, String requiredNativeName) {
        ZipFile zip = null;
        InputStream in = null;
        BufferedOutputStream out = null;
        // Shares its name with the temp file used by stageWithRequiredBasename, since both write
        // beside the same target.
        final File tmp = new File(target.getParentFile(), requiredNativeName + ".tmp");
        try {
            zip = new ZipFile(apk);
            ZipEntry entry = null;
            // Exact entry names are tried first, in the same priority order as
            // findExpectedNativeInDir.
            final String[] candidates = new String[] {
                "lib/arm64-v8a/" + requiredNativeName,
                "lib/arm64-v8a/" + PACKAGED_NATIVE_NAME,
                "lib/arm64-v8a/" + LEGACY_SOURCE_NATIVE_NAME
            };
            for (String name : candidates) {
                final ZipEntry candidate = zip.getEntry(name);
                // getSize is -1 when the size is unknown, so only entries known to be empty are
                // skipped.
                if (candidate != null && !candidate.isDirectory() && candidate.getSize() != 0L) {
                    entry = candidate;
                    break;
                }
            }

            // Fallback: the first arm64-v8a .so whose name contains "netty_quiche", ignoring case,
            // in zip order. The final verification still decides.
            if (entry == null) {
                final Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry candidate = entries.nextElement();
                    final String name = candidate.getName();
                    if (!candidate.isDirectory() && candidate.getSize() != 0L
                        && name.startsWith("lib/arm64-v8a/")
                        && name.endsWith(".so")
                        && name.toLowerCase(Locale.ROOT).contains("netty_quiche")) {
                        entry = candidate;
                        break;
                    }
                }
            }

            if (entry == null) {
                DbLanLog.info("APK candidate has no e4mc Retro native entry apk=" + apk.getAbsolutePath());
                return null;
            }

            // If mkdirs fails but the directory now exists, for example because another caller
            // created it, extraction continues.
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                if (!target.getParentFile().isDirectory()) return null;
            }
            if (tmp.exists()) tmp.delete();
            in = new BufferedInputStream(zip.getInputStream(entry));
            out = new BufferedOutputStream(new FileOutputStream(tmp));
            // Counts bytes as they are read, so an entry whose declared size is wrong still cannot
            // exceed the cap.
            final byte[] buffer = new byte[32768];
            int read;
            long copied = 0L;
            while ((read = in.read(buffer)) != -1) {
                copied += read;
                // Checked before writing, so at most one buffer past the cap is read and none of
                // it is written.
                if (copied > MAX_NATIVE_BYTES) {
                    throw new IllegalStateException("Retro native APK entry exceeds 64 MiB");
                }
                out.write(buffer, 0, read);
            }
            // The output is closed and nulled before verification so the hash reads fully flushed
            // bytes and finally does not close it twice.
            out.flush();
            out.close();
            out = null;
            in.close();
            in = null;

            // The actual digest is logged on rejection to show which bytes were found.
            if (!isExpectedNative(tmp)) {
                final String actualSha256 = safeSha256(tmp);
                DbLanLog.info("APK e4mc Retro native rejected apk="
                    + apk.getAbsolutePath()
                    + " entry="
                    + entry.getName()
                    + " expectedSha256="
                    + EXPECTED_NATIVE_SHA256
                    + " actualSha256="
                    + actualSha256);
                tmp.delete();
                return null;
            }

            // Same rename-then-copy fallback as in stageWithRequiredBasename.
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target)) {
                copyFile(tmp, target);
                tmp.delete();
            }
            if (!isExpectedNative(target)) {
                target.delete();
                return null;
            }
            makeLoadable(target);
            return target;
        } catch (Throwable t) {
            // Deleting the temp file on any error leaves only verified files under the staging
            // directory.
            tmp.delete();
            return null;
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ignored) {}
            }
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
            if (zip != null) {
                try { zip.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Hashes the whole file. On any error it returns the marker "<unavailable>", which never
     * equals a hex digest, so callers can compare or log it without handling exceptions.
     */
    private static String safeSha256(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return sha256(in);
        } catch (Throwable ignored) {
            return "<unavailable>";
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Streams source into target, overwriting it, and syncs the descriptor so the data reaches
     * storage before close. Exceptions propagate to the caller.
     */
    private static void copyFile(File source, File target) throws Exception {
        // Opened before the try. If opening target then fails, finally still closes this stream.
        FileInputStream in = new FileInputStream(source);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            final byte[] buffer = new byte[32768];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Sync happens before close. If it throws, the caller's catch sees the failure.
            out.getFD().sync();
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ignored) {}
            }
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Sets read, write and execute for the owner only. The boolean results are ignored, so a
     * failure here does not reject the file.
     */
    private static void makeLoadable(File file) {
        if (file == null) return;
        file.setReadable(true, true);
        file.setWritable(true, true);
        file.setExecutable(true, true);
    }

    /**
     * Falls back to the absolute path when canonicalization throws, so de-duplication still has a
     * key.
     */
    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Throwable ignored) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Requires a 64-bit little-endian AArch64 ELF. An exact SHA-256 match accepts it at once.
     * Otherwise every structural check must pass: SONAME text, build-id bytes, 16 KiB-compatible
     * load segments, a DT_NEEDED entry for libc++_shared.so, and none of the listed glibc markers.
     * Any exception means false.
     */
    private static boolean isExpectedNative(File file) {
        if (!isAarch64Elf(file)) return false;
        try {
            // The cheap header check has already passed, so only AArch64 ELF files are hashed.
            if (EXPECTED_NATIVE_SHA256.equalsIgnoreCase(safeSha256(file))) {
                return true;
            }

            // Throws for empty files or files over 64 MiB, and the catch turns that into false.
            final byte[] image = readBoundedFile(file);
            if (!containsAscii(image, EXPECTED_NATIVE_SONAME)) return false;
            final byte[] expectedBuildId = hexToBytes(EXPECTED_NATIVE_BUILD_ID);
            if (!containsBytes(image, expectedBuildId)) return false;
            if (!hasCompatibleLoadSegments(image)) return false;
            if (!hasNeededLibrary(image, "libc++_shared.so")) return false;
            // These names appear in glibc-linked builds. Finding any of them anywhere in the bytes
            // rejects the file.
            if (containsAscii(image, "libc.so.6")
                || containsAscii(image, "libgcc_s.so.1")
                || containsAscii(image, "ld-linux-aarch64")) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the whole file into memory, refusing empty files, files over MAX_NATIVE_BYTES and
     * files too large for an int length. The byte count is also checked while reading, in case the
     * file grows after the length check.
     */
    private static byte[] readBoundedFile(File file) throws Exception {
        if (file == null || !file.isFile() || file.length() <= 0L
            || file.length() > MAX_NATIVE_BYTES || file.length() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("unexpected native size");
        }
        final FileInputStream in = new FileInputStream(file);
        // Pre-sized to the reported length; the cast is safe because the length was bounded above.
        final ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
        try {
            final byte[] buffer = new byte[32768];
            int read;
            long copied = 0L;
            while ((read = in.read(buffer)) != -1) {
                copied += read;
                if (copied > MAX_NATIVE_BYTES) {
                    throw new IllegalArgumentException("native too large");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Parses the ELF64 header and program headers from the byte array. It returns true only if
     * there is at least one PT_LOAD segment and every PT_LOAD has p_align of at least 16384 with
     * p_offset and p_vaddr congruent modulo 16384. Any out-of-range read throws and yields false.
     */
    private static boolean hasCompatibleLoadSegments(byte[] file) {
        try {
            // Offsets follow the ELF spec: class 2 is 64-bit, data 1 is little-endian, and
            // e_machine at offset 18 must be 183, the AArch64 value.
            if (file.length < 64 || (file[0] & 0xff) != 0x7f || file[1] != 'E'
                || file[2] != 'L' || file[3] != 'F' || (file[4] & 0xff) != 2
                || (file[5] & 0xff) != 1 || readU16LE(file, 18) != 183) return false;
            // e_phoff at offset 32, e_phentsize at 54 and e_phnum at 56. The whole table must fit
            // inside the array.
            final long programHeaderOffset = readU64LE(file, 32);
            final int entrySize = readU16LE(file, 54);
            final int entryCount = readU16LE(file, 56);
            if (entrySize < 56 || entryCount <= 0
                || programHeaderOffset < 0L
                || programHeaderOffset > Integer.MAX_VALUE
                || programHeaderOffset + (long) entrySize * entryCount > file.length) {
                return false;
            }
            int loadCount = 0;
            for (int index = 0; index < entryCount; index++) {
                final int entry = (int) (programHeaderOffset + (long) index * entrySize);
                // p_type 1 is PT_LOAD; other segment types are not checked.
                if (readU32LE(file, entry) != 1L) continue;
                loadCount += 1;
                final long fileOffset = readU64LE(file, entry + 8);
                final long virtualAddress = readU64LE(file, entry + 16);
                // p_align sits at offset 48 of each 56-byte entry.
                if (readU64LE(file, entry + 48) < MIN_PAGE_ALIGNMENT) return false;
                // Masking with 16383 gives the difference modulo 16384. For example, offset 0x1000
                // and address 0x2000 differ by -0x1000, which masks to 0x3000, so the file is
                // rejected. Offset 0x4000 and address 0x8000 mask to 0.
                if (((fileOffset - virtualAddress) & (MIN_PAGE_ALIGNMENT - 1L)) != 0L) {
                    return false;
                }
            }
            return loadCount > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks the PT_DYNAMIC entries, collects DT_NEEDED string offsets, and locates DT_STRTAB. The
     * string table's virtual address is mapped to a file offset through the PT_LOAD segment that
     * contains it. Returns true if any needed name, read up to its NUL inside the table, equals
     * expectedName.
     */
    private static boolean hasNeededLibrary(byte[] file, String expectedName) {
        try {
            if (file.length < 64) return false;
            final long programHeaderOffset = readU64LE(file, 32);
            final int entrySize = readU16LE(file, 54);
            final int entryCount = readU16LE(file, 56);
            if (entrySize < 56 || entryCount <= 0
                || programHeaderOffset < 0L
                || programHeaderOffset > Integer.MAX_VALUE
                || programHeaderOffset + (long) entrySize * entryCount > file.length) {
                return false;
            }
            // -1 marks "not found"; the check after the loop rejects files without PT_DYNAMIC.
            long dynamicOffset = -1L;
            long dynamicSize = -1L;
            final ArrayList<long[]> loads = new ArrayList<long[]>();
            for (int index = 0; index < entryCount; index++) {
                final int entry = (int) (programHeaderOffset + (long) index * entrySize);
                final long type = readU32LE(file, entry);
                final long fileOffset = readU64LE(file, entry + 8);
                final long virtualAddress = readU64LE(file, entry + 16);
                final long fileSize = readU64LE(file, entry + 32);
                // Type 1 is PT_LOAD, kept as offset, address and file size; type 2 is PT_DYNAMIC.
                // If there are several PT_DYNAMIC entries, the last one wins.
                if (type == 1L) {
                    loads.add(new long[] { fileOffset, virtualAddress, fileSize });
                } else if (type == 2L) {
                    dynamicOffset = fileOffset;
                    dynamicSize = fileSize;
                }
            }
            // At least one 16-byte entry must fit inside the file.
            if (dynamicOffset < 0L || dynamicSize < 16L
                || dynamicOffset > Integer.MAX_VALUE
                || dynamicOffset + dynamicSize > file.length) {
                return false;
            }

            long stringTableVirtual = -1L;
            long stringTableSize = -1L;
            final ArrayList<Long> neededOffsets = new ArrayList<Long>();
            // Each Elf64_Dyn is an 8-byte tag and an 8-byte value. Tag 1 is DT_NEEDED, 5 is
            // DT_STRTAB and 10 is DT_STRSZ.
            for (long offset = dynamicOffset; offset + 16L <= dynamicOffset + dynamicSize; offset += 16L) {
                final int entry = (int) offset;
                final long tag = readU64LE(file, entry);
                final long value = readU64LE(file, entry + 8);
                // DT_NULL ends the table even if dynamicSize allows more entries.
                if (tag == 0L) break;
                if (tag == 1L) neededOffsets.add(value);
                else if (tag == 5L) stringTableVirtual = value;
                else if (tag == 10L) stringTableSize = value;
            }
            if (stringTableVirtual < 0L || stringTableSize <= 0L
                || stringTableSize > Integer.MAX_VALUE) return false;

            // Example: a PT_LOAD with offset 0x10000, address 0x20000 and size 0x5000 contains a
            // DT_STRTAB at 0x21000, which maps to file offset 0x11000.
            long stringTableOffset = -1L;
            for (long[] load : loads) {
                final long loadFileOffset = load[0];
                final long loadVirtual = load[1];
                final long loadSize = load[2];
                if (loadVirtual <= stringTableVirtual
                    && stringTableVirtual < loadVirtual + loadSize) {
                    stringTableOffset = loadFileOffset + (stringTableVirtual - loadVirtual);
                    break;
                }
            }
            if (stringTableOffset < 0L || stringTableOffset > Integer.MAX_VALUE
                || stringTableOffset + stringTableSize > file.length) return false;

            final int start = (int) stringTableOffset;
            final int end = start + (int) stringTableSize;
            for (long neededNameOffset : neededOffsets) {
                // Out-of-range name offsets are skipped rather than failing the whole check.
                if (neededNameOffset < 0L || neededNameOffset >= stringTableSize
                    || neededNameOffset > Integer.MAX_VALUE) continue;
                int index = start + (int) neededNameOffset;
                int nameEnd = index;
                while (nameEnd < end && file[nameEnd] != 0) nameEnd += 1;
                // A name with no NUL before the table end is not matched.
                if (nameEnd < end
                    && expectedName.equals(new String(file, index, nameEnd - index,
                        StandardCharsets.US_ASCII))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads an unsigned 16-bit little-endian value, throwing when it would pass the array end.
     * Example: bytes 0xb7, 0x00 give 183.
     */
    private static int readU16LE(byte[] file, int offset) {
        if (offset < 0 || offset + 2 > file.length) {
            throw new IllegalArgumentException("ELF range");
        }
        return (file[offset] & 0xff) | ((file[offset + 1] & 0xff) << 8);
    }

    /**
     * Unsigned 32-bit little-endian read returned as a long, so values at or above 2^31 stay
     * positive.
     */
    private static long readU32LE(byte[] file, int offset) {
        if (offset < 0 || offset + 4 > file.length) {
            throw new IllegalArgumentException("ELF range");
        }
        return (file[offset] & 0xffL)
            | ((file[offset + 1] & 0xffL) << 8)
            | ((file[offset + 2] & 0xffL) << 16)
            | ((file[offset + 3] & 0xffL) << 24);
    }

    /**
     * 64-bit little-endian read. A value with the top bit set comes back negative, and callers'
     * range checks treat it as invalid.
     */
    private static long readU64LE(byte[] file, int offset) {
        if (offset < 0 || offset + 8 > file.length) {
            throw new IllegalArgumentException("ELF range");
        }
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            value |= (file[offset + index] & 0xffL) << (index * 8);
        }
        return value;
    }

    /**
     * Encodes needle as US-ASCII and delegates to containsBytes.
     */
    private static boolean containsAscii(byte[] haystack, String needle) {
        return containsBytes(haystack, needle.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Naive scan trying every start position. An empty needle, or one longer than the haystack,
     * returns false.
     */
    private static boolean containsBytes(byte[] haystack, byte[] needle) {
        if (needle.length == 0 || needle.length > haystack.length) return false;
        for (int start = 0; start <= haystack.length - needle.length; start++) {
            int offset = 0;
            while (offset < needle.length && haystack[start + offset] == needle[offset]) offset += 1;
            if (offset == needle.length) return true;
        }
        return false;
    }

    /**
     * Converts a hex string of even length into bytes, two digits per byte, accepting either case.
     * Example: "0a1F" gives {0x0a, 0x1f}. An odd length or a non-hex digit throws.
     */
    private static byte[] hexToBytes(String hex) {
        if ((hex.length() & 1) != 0) throw new IllegalArgumentException("odd hex length");
        final byte[] result = new byte[hex.length() / 2];
        for (int index = 0; index < result.length; index++) {
            final int high = Character.digit(hex.charAt(index * 2), 16);
            final int low = Character.digit(hex.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("invalid hex");
            result[index] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Reads only the first 20 bytes, enough to reach e_machine, and checks the ELF magic, 64-bit
     * class, little-endian data and machine 183. Files under 64 bytes, the ELF64 header size, are
     * refused before opening.
     */
    private static boolean isAarch64Elf(File file) {
        if (file == null || !file.isFile() || file.length() < 64) return false;
        final byte[] header = new byte[20];
        try {
            final FileInputStream in = new FileInputStream(file);
            try {
                // Loops because read may return fewer bytes than asked. A stream ending early
                // leaves offset short.
                int offset = 0;
                int read;
                while (offset < header.length
                    && (read = in.read(header, offset, header.length - offset)) >= 0) {
                    offset += read;
                }
                // Returning from inside the try still runs the finally that closes the stream.
                if (offset < header.length) return false;
            } finally {
                in.close();
            }
        } catch (Throwable ignored) {
            return false;
        }
        if ((header[0] & 0xff) != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
            return false;
        }
        // Byte 4 is the class (2 for 64-bit) and byte 5 the data encoding (1 for little-endian).
        if ((header[4] & 0xff) != 2 || (header[5] & 0xff) != 1) return false;
        // e_machine is little-endian at offsets 18 and 19.
        final int machine = (header[18] & 0xff) | ((header[19] & 0xff) << 8);
        return machine == 183;
    }

    /**
     * Digests the stream until EOF and returns 64 lowercase hex characters. The stream is not
     * closed here.
     */
    private static String sha256(InputStream in) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[32768];
        int read;
        while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        final byte[] bytes = digest.digest();
        final StringBuilder result = new StringBuilder(64);
        for (byte value : bytes) {
            // Masking to 0..255 keeps negative bytes from printing as sign-extended values.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Builds a one-line description for logs, such as "IOException: denied", or just the simple
     * class name when the message is null.
     */
    private static String summarize(Throwable throwable) {
        final String message = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
