/*
 * Checks that E4mcRetroConfigRecovery.recoverMalformedConfig renames a malformed e4mc-retro.toml
 * to a .broken-<digits> file and logs why, and leaves valid text in place. The folder lives under
 * user.dir and persists, so each test empties it first and captures the method's console output
 * through RetroFixture.log. Only the first test puts the Retro jar on the context loader, so there
 * the shaded TomlParser decides. In the other tests the test's own loader is used, so line checks
 * decide, and the expected reason strings fix their wording.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RetroConfigRecoveryTest {
  /**
   * The folder is real and shared by every test, not a temp folder, so anything a test leaves
   * behind stays until emptyFolder clears it.
   */
  private final File folder = new File(System.getProperty("user.dir"), "config/e4mc-retro");
  private final File config = new File(folder, "e4mc-retro.toml");

  @BeforeEach
  void emptyFolder() {
    folder.mkdirs();
    for (File file : folder.listFiles()) {
      file.delete();
    }
    // Resetting the context loader keeps a Retro jar installed by an earlier test from deciding
    // the next one.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
  }

  @Test
  void theShadedParserMovesAMalformedFileAsideAndLeavesAValidOneAlone() throws Exception {
    RetroFixture.withE4mcRetro();
    write("[session\nhost = 1");
    String log = recover();
    String[] moved = folder.list();
    assertEquals(1, moved.length);
    // Only the pattern is checked (config name, .broken-, digits), not which number was chosen.
    assertTrue(moved[0].matches("e4mc-retro\\.toml\\.broken-\\d+"), moved[0]);
    assertTrue(log.contains("preserved broken file at " + new File(folder, moved[0]) + " reason=ParsingException"), log);

    write("[session]\nhost = \"e4mc.link\" # relay\n");
    recover();
    assertTrue(config.isFile());
    // The count is two: the file moved aside in the first round plus the valid config, so the
    // second call moved nothing.
    assertEquals(2, folder.list().length);
  }

  @Test
  void aTakenBackupNameGetsACounter() throws Exception {
    write("host =");
    long now = System.currentTimeMillis();
    // This takes every .broken-<millis> name for the next two seconds, so the timestamp recovery
    // picks is already used and it must append a counter, -1.
    for (long stamp = now; stamp < now + 2000; stamp++) {
      new File(folder, "e4mc-retro.toml.broken-" + stamp).createNewFile();
    }
    recover();
    assertFalse(config.exists());
    // The 2000 placeholders plus the one moved file make 2001, and the config itself is gone.
    assertEquals(2001, folder.list().length);
    String[] counted = folder.list((dir, name) -> name.matches("e4mc-retro\\.toml\\.broken-\\d+-1"));
    assertEquals(1, counted.length);
  }

  @Test
  void withoutTheShadedParserTheLineChecksDecide() throws Exception {
    String[][] cases = {
      {"note = \"\"\"\nopen", "unterminated multiline TOML string"},
      {"a = 1\nname", "incomplete TOML assignment at line 2"},
      {"name = # nothing", "empty TOML value at line 1"},
      {"list = [\n  1,", "unterminated TOML array"},
      {"name = \"open # still open", "unterminated TOML string at line 1"},
      {"# c\nnote = \"\"\"\nx =\n\"\"\"\nname = \"a \\\" # b\" # c\none = \"\"\"1\"\"\"\n[dialtone]\nlist = [\n  \"a]\", # b]\n  [1, 2],\n]", null}
    };
    for (String[] check : cases) {
      emptyFolder();
      write(check[0]);
      String log = recover();
      // A null reason marks the one valid case, where the config must remain as the only file.
      if (check[1] == null) {
        assertArrayEquals(new String[] {config.getName()}, folder.list(), log);
      } else {
        assertFalse(config.exists(), check[0]);
        assertTrue(log.contains("reason=" + check[1]), log);
      }
    }
  }

  private void write(String text) throws IOException {
    Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String recover() {
    return RetroFixture.log(E4mcRetroConfigRecovery::recoverMalformedConfig);
  }
}
