/*
 * Checks the e4mc TOML config before e4mc reads it, and when it fails to parse, renames it to
 * e4mc.toml.broken-<epoch millis>. The config directory comes from Fabric, then Forge or NeoForge
 * FMLPaths, then user.dir/config. Validation prefers Kaleido's bundled TOML parser and drops to a
 * line-based checker when that parser cannot be loaded or called. Every failure is caught and
 * logged, so startup continues.
 */
package ca.solsatra.droidbridgelan;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

final class E4mcConfigRecovery {
    private static final String KALEIDO_TOML_PARSER =
            "folk.sisby.kaleido.lib.nightconfig.toml.TomlParser";

    private E4mcConfigRecovery() {
    }

    /**
     * Validates e4mc.toml and, if it is malformed, moves it aside to a
     * timestamped broken-* backup before e4mc reads it.
     */
    static void recoverMalformedConfig() {
        try {
            Path path = resolveConfigDir().resolve("e4mc").resolve("e4mc.toml");
            // A missing config file, or a directory in its place, means there is nothing to
            // recover.
            if (!Files.isRegularFile(path)) return;

            Validation validation = validate(Files.readString(path, StandardCharsets.UTF_8));
            if (validation.valid) return;

            Path backup = nextBackup(path);
            Files.createDirectories(path.getParent());
            try {
                // An atomic rename is tried first; if it is unsupported, a plain replacing move is
                // used.
                Files.move(path, backup, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING);
            }
            DroidBridgeLanRuntime.log("recovered malformed e4mc config before upstream initialization; preserved broken file at "
                    + backup + " reason=" + validation.reason);
        } catch (Throwable error) {
            DroidBridgeLanRuntime.log("e4mc config preflight could not complete: " + summarize(error));
        }
    }

    private static Path resolveConfigDir() {
        try {
            Class<?> fabric = DbClassAccess.find("net.fabricmc.loader.api.FabricLoader", false);
            // Each lookup is reflective and its failure is swallowed, so the next source is tried;
            // only a java.nio Path result is accepted.
            Object instance = fabric.getMethod("getInstance").invoke(null);
            Object value = fabric.getMethod("getConfigDir").invoke(instance);
            if (value instanceof Path path) return path;
        } catch (Throwable ignored) {
        }

        for (String className : new String[] {
                "net.minecraftforge.fml.loading.FMLPaths",
                "net.neoforged.fml.loading.FMLPaths"
        }) {
            try {
                Class<?> paths = DbClassAccess.find(className, false);
                // CONFIGDIR is a static field whose value exposes get() returning the directory.
                Object holder = paths.getField("CONFIGDIR").get(null);
                Object value = holder.getClass().getMethod("get").invoke(holder);
                if (value instanceof Path path) return path;
            } catch (Throwable ignored) {
            }
        }

        // Last resort: config under the working directory, made absolute and normalized.
        return Paths.get(System.getProperty("user.dir", ".")).resolve("config").toAbsolutePath().normalize();
    }

    private static Validation validate(String text) {
        try {
            // Loads the parser through this class's own loader rather than DbClassAccess. A parse
            // error arrives wrapped in InvocationTargetException and is reported with its cause; a
            // missing class or any other reflection failure uses the fallback.
            Class<?> parserClass = Class.forName(KALEIDO_TOML_PARSER, true,
                    E4mcConfigRecovery.class.getClassLoader());
            Object parser = parserClass.getDeclaredConstructor().newInstance();
            parserClass.getMethod("parse", Reader.class)
                    .invoke(parser, new StringReader(text));
            return Validation.ok();
        } catch (ClassNotFoundException ignored) {
            return fallbackValidate(text);
        } catch (InvocationTargetException error) {
            return Validation.fail(summarize(error.getCause() == null ? error : error.getCause()));
        } catch (Throwable ignored) {
            return fallbackValidate(text);
        }
    }

    /** Line-based fallback used when the Kaleido TOML parser cannot be used. */
    private static Validation fallbackValidate(String text) {
        // multiline tracks whether the scan is inside a triple-quoted string; arrayDepth counts
        // unclosed brackets of a value array that spans lines.
        boolean multiline = false;
        int arrayDepth = 0;
        String[] lines = text.split("\\R", -1);
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.contains("\"\"\"")) {
                // An odd count of triple quotes on a line opens or closes a string; two on one
                // line, as in k = """x""", leave the state unchanged. Such lines are skipped
                // without checking the key.
                if ((occurrences(line, "\"\"\"") & 1) == 1) multiline = !multiline;
                continue;
            }
            if (multiline) continue;
            // Lines of a multiline array run until its brackets close; a line such as [a] or
            // [[a]] outside one is a table header.
            if (arrayDepth > 0) {
                // Continuation lines only adjust the depth; e.g. a value "[1," sets depth 1 and a
                // later line "2]" brings it back to 0.
                arrayDepth += bracketDepth(stripComment(line));
                continue;
            }
            if (line.startsWith("[")) continue;
            int equals = line.indexOf('=');
            // Rejects a line with no =, one starting with it such as "= 5", or one ending with it
            // such as "port =".
            if (equals <= 0 || equals == line.length() - 1) {
                return Validation.fail("incomplete TOML assignment at line " + (index + 1));
            }
            String value = stripComment(line.substring(equals + 1).trim());
            if (value.isEmpty()) return Validation.fail("empty TOML value at line " + (index + 1));
            // Only values starting with a double quote are checked; single-quoted literal strings
            // pass.
            if (value.startsWith("\"") && !hasClosingQuote(value)) {
                return Validation.fail("unterminated TOML string at line " + (index + 1));
            }
            // A one-line array such as [1, 2] yields depth 0 and does not carry over.
            if (value.startsWith("[")) arrayDepth = bracketDepth(value);
        }
        // Reaching the end still inside a triple-quoted string or an open array fails.
        if (multiline) return Validation.fail("unterminated multiline TOML string");
        if (arrayDepth > 0) return Validation.fail("unterminated TOML array");
        return Validation.ok();
    }

    /**
     * Cuts at the first # outside double quotes; a backslash inside quotes skips the next
     * character, so "a\"#b" keeps its #.
     */
    private static String stripComment(String value) {
        boolean inQuotes = false;
        boolean escaped = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (escaped) { escaped = false; continue; }
            if (c == '\\' && inQuotes) { escaped = true; continue; }
            if (c == '"') inQuotes = !inQuotes;
            if (c == '#' && !inQuotes) return value.substring(0, i).trim();
        }
        return value.trim();
    }

    /** Counts [ less ] outside double-quoted strings. */
    private static int bracketDepth(String value) {
        // Removes complete double-quoted strings, honouring backslash escapes, before counting;
        // e.g. ["a]", "b"] gives 1 - 1 = 0.
        String bare = value.replaceAll("\"(?:\\\\.|[^\"\\\\])*\"", "");
        return occurrences(bare, "[") - occurrences(bare, "]");
    }

    /**
     * Scans from index 1, past the opening quote, for any later unescaped quote; text after it is
     * not checked.
     */
    private static boolean hasClosingQuote(String value) {
        boolean escaped = false;
        for (int i = 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (escaped) { escaped = false; continue; }
            if (c == '\\') { escaped = true; continue; }
            if (c == '"') return true;
        }
        return false;
    }

    private static int occurrences(String text, String token) {
        int count = 0;
        int from = 0;
        int found;
        // Counts without overlap, resuming after the whole token, so six quote characters count as
        // 2 triple quotes.
        while ((found = text.indexOf(token, from)) >= 0) {
            count++;
            from = found + token.length();
        }
        return count;
    }

    private static Path nextBackup(Path path) {
        Path parent = path.getParent();
        // Appends -1, -2 and so on while a backup with the same millisecond stamp exists, e.g.
        // e4mc.toml.broken-<stamp>-1.
        String stamp = Long.toString(Instant.now().toEpochMilli());
        Path candidate = parent.resolve("e4mc.toml.broken-" + stamp);
        int suffix = 1;
        while (Files.exists(candidate)) {
            candidate = parent.resolve("e4mc.toml.broken-" + stamp + "-" + suffix++);
        }
        return candidate;
    }

    private static String summarize(Throwable error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * reason is "ok" when valid, otherwise the failure text logged beside the backup path.
     */
    private static final class Validation {
        final boolean valid;
        final String reason;

        private Validation(boolean valid, String reason) {
            this.valid = valid;
            this.reason = reason;
        }

        static Validation ok() {
            return new Validation(true, "ok");
        }

        static Validation fail(String reason) {
            return new Validation(false, reason);
        }
    }
}
