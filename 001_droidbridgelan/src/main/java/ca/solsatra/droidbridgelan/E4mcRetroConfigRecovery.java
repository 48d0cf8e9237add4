/*
 * Checks the e4mc Retro TOML config before that mod initializes and moves an unparsable file aside
 * under a backup name. recoverMalformedConfig finds the config directory through Forge, then
 * Fabric, then the working directory, validates the text with e4mc's shaded TOML parser when it
 * can be loaded, and uses a line-based heuristic otherwise. Any error along the way is logged and
 * swallowed, so it never reaches the caller.
 */
package ca.solsatra.droidbridgelan;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

final class E4mcRetroConfigRecovery {
  private static final String RETRO_TOML_PARSER = "link.e4mc.shadow.nightconfig.toml.TomlParser";

  private E4mcRetroConfigRecovery() {
  }

  static void recoverMalformedConfig() {
    try {
      Path configDir = resolveConfigDir();
      Path config = configDir.resolve("e4mc-retro").resolve("e4mc-retro.toml");
      // A missing config is left alone; nothing is validated or moved.
      if (!Files.isRegularFile(config)) {
        return;
      }
      byte[] raw = Files.readAllBytes(config);
      Validation validation = validate(new String(raw, StandardCharsets.UTF_8));
      if (validation.valid) {
        return;
      }
      Path broken = nextBackup(config);
      Files.createDirectories(config.getParent());
      // An atomic rename is tried first; if the file system refuses it, a plain move that replaces
      // any existing target is used.
      try {
        Files.move(config, broken, StandardCopyOption.ATOMIC_MOVE);
      } catch (Exception atomic) {
        Files.move(config, broken, StandardCopyOption.REPLACE_EXISTING);
      }
      DbLanLog.info("recovered malformed e4mc Retro config before upstream initialization; preserved broken file at "
          + broken + " reason=" + validation.reason);
    } catch (Throwable t) {
      DbLanLog.info("e4mc Retro config preflight could not complete: " + summarize(t));
    }
  }

  private static Path resolveConfigDir() {
    try {
      Class<?> loader = DbClassAccess.find("net.minecraftforge.fml.common.Loader", false);
      Object instance = loader.getMethod("instance").invoke(null);
      Object dir = loader.getMethod("getConfigDir").invoke(instance);
      if (dir instanceof File) {
        return ((File) dir).toPath();
      }
    } catch (Throwable ignored) {
    }
    try {
      Class<?> loader = DbClassAccess.find("net.fabricmc.loader.api.FabricLoader", false);
      Object instance = loader.getMethod("getInstance").invoke(null);
      Object dir = loader.getMethod("getConfigDir").invoke(instance);
      if (dir instanceof Path) {
        return (Path) dir;
      }
      if (dir instanceof File) {
        return ((File) dir).toPath();
      }
    } catch (Throwable ignored) {
    }
    // Last resort when neither loader answers: <user.dir>/config as an absolute, normalized path.
    return Paths.get(System.getProperty("user.dir", ".")).resolve("config").toAbsolutePath().normalize();
  }

  /**
   * Only an InvocationTargetException means the parser itself rejected the text; a missing class
   * or any other reflection failure falls back to the heuristic check.
   */
  private static Validation validate(String text) {
    try {
      Class<?> parserClass = DbClassAccess.find(RETRO_TOML_PARSER, true);
      Object parser = parserClass.getDeclaredConstructor().newInstance();
      parserClass.getMethod("parse", Reader.class).invoke(parser, new StringReader(text));
      return Validation.ok();
    } catch (ClassNotFoundException unavailable) {
      return fallbackValidate(text);
    } catch (InvocationTargetException invocation) {
      Throwable cause = invocation.getCause() == null ? invocation : invocation.getCause();
      return Validation.fail(summarize(cause));
    } catch (Throwable fallback) {
      return fallbackValidate(text);
    }
  }

  /**
   * Heuristic check: each non-comment line outside a multiline string or array must be a table
   * header or key = value with a non-empty value and closed quotes, and no string or array may
   * stay open at the end.
   */
  private static Validation fallbackValidate(String text) {
    boolean multilineString = false;
    int arrayDepth = 0;
    String[] lines = text.split("\\r?\\n", -1);
    for (int index = 0; index < lines.length; index++) {
      String line = lines[index].trim();
      if (line.length() == 0 || line.startsWith("#")) {
        continue;
      }
      // A line with an odd number of triple quotes opens or closes a multiline string; either way
      // it is not checked as an assignment. For example a = """x""" has two and changes nothing.
      if (line.contains("\"\"\"")) {
        int delimiters = occurrences(line, "\"\"\"");
        if ((delimiters & 1) == 1) {
          multilineString = !multilineString;
        }
        continue;
      }
      if (multilineString) {
        continue;
      }
      // Lines of a multiline array run until its brackets close; a line such as [a] or [[a]]
      // outside one is a table header.
      if (arrayDepth > 0) {
        arrayDepth += bracketDepth(stripComment(line));
        continue;
      }
      if (line.startsWith("[")) {
        continue;
      }
      int equals = line.indexOf('=');
      // Fails for no '=' (index -1), an empty key as in "= 1", or nothing after '=' as in "a =".
      if (equals <= 0 || equals == line.length() - 1) {
        return Validation.fail("incomplete TOML assignment at line " + (index + 1));
      }
      String value = stripComment(line.substring(equals + 1).trim());
      if (value.length() == 0) {
        return Validation.fail("empty TOML value at line " + (index + 1));
      }
      if (value.startsWith("\"") && !hasClosingQuote(value)) {
        return Validation.fail("unterminated TOML string at line " + (index + 1));
      }
      // "a = [1," leaves depth 1, so the following lines count as array content until "2]" brings
      // it back to 0.
      if (value.startsWith("[")) {
        arrayDepth = bracketDepth(value);
      }
    }
    if (multilineString) {
      return Validation.fail("unterminated multiline TOML string");
    }
    if (arrayDepth > 0) {
      return Validation.fail("unterminated TOML array");
    }
    return Validation.ok();
  }

  /**
   * Cuts at the first '#' outside double quotes and trims, so "a#b" # c yields "a#b"; backslash
   * escapes are honoured only inside quotes.
   */
  private static String stripComment(String value) {
    boolean quoted = false;
    boolean escaped = false;
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (escaped) {
        escaped = false;
        continue;
      }
      if (character == '\\' && quoted) {
        escaped = true;
        continue;
      }
      if (character == '"') {
        quoted = !quoted;
      }
      if (character == '#' && !quoted) {
        return value.substring(0, index).trim();
      }
    }
    return value.trim();
  }

  /**
   * Counts '[' less ']' outside double-quoted strings.
   */
  private static int bracketDepth(String value) {
    // Whole quoted strings, escaped quotes included, are removed first, so ["[x]", 1 gives depth
    // 1.
    String bare = value.replaceAll("\"(?:\\\\.|[^\"\\\\])*\"", "");
    return occurrences(bare, "[") - occurrences(bare, "]");
  }

  /**
   * Starts after the opening quote and skips escaped characters, so "a\"b reports no closing
   * quote.
   */
  private static boolean hasClosingQuote(String value) {
    boolean escaped = false;
    for (int index = 1; index < value.length(); index++) {
      char character = value.charAt(index);
      if (escaped) {
        escaped = false;
      } else if (character == '\\') {
        escaped = true;
      } else if (character == '"') {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts non-overlapping matches: six quote characters in a row contain two triple quotes.
   */
  private static int occurrences(String text, String token) {
    int count = 0;
    int index = 0;
    while ((index = text.indexOf(token, index)) >= 0) {
      count++;
      index += token.length();
    }
    return count;
  }

  /**
   * Names the backup with the current milliseconds and appends -1, -2 and so on until the name is
   * unused.
   */
  private static Path nextBackup(Path config) {
    Path parent = config.getParent();
    String stamp = Long.toString(System.currentTimeMillis());
    Path candidate = parent.resolve("e4mc-retro.toml.broken-" + stamp);
    int suffix = 1;
    while (Files.exists(candidate)) {
      candidate = parent.resolve("e4mc-retro.toml.broken-" + stamp + "-" + suffix++);
    }
    return candidate;
  }

  private static String summarize(Throwable throwable) {
    String message = throwable.getMessage();
    return throwable.getClass().getSimpleName() + (message == null ? "" : ": " + message);
  }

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
