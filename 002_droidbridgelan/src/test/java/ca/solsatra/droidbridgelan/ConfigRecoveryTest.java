/*
 * Checks that E4mcConfigRecovery.recoverMalformedConfig handles config/e4mc/e4mc.toml under
 * user.dir, a folder that persists and is emptied before each test. With the shaded TomlParser on
 * the classpath, malformed TOML must be moved to a .broken-<digits> file naming the parser's
 * exception, and valid TOML left alone. The second test loads the class again in a loader that
 * sees only the mod's own classes, so the line checks decide. Each case there gives the text and
 * the reason expected, or null for text that must pass.
 */
package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigRecoveryTest {
    private final File folder = new File(System.getProperty("user.dir"), "config/e4mc");
    private final File config = new File(folder, "e4mc.toml");

    @BeforeEach
    void emptyFolder() {
        folder.mkdirs();
        for (File file : folder.listFiles()) file.delete();
    }

    @Test
    void e4mcsParserMovesAMalformedFileAsideAndLeavesAValidOneAlone() throws Exception {
        Files.writeString(config.toPath(), "[dialtone\nhost = true");
        String log = Logs.of(E4mcConfigRecovery::recoverMalformedConfig);
        String[] moved = folder.list();
        assertEquals(1, moved.length);
        assertTrue(moved[0].matches("e4mc\\.toml\\.broken-\\d+"), moved[0]);
        assertTrue(log.contains("preserved broken file at " + new File(folder, moved[0]) + " reason=ParsingException"), log);

        // A trailing comment after the value must not make valid TOML look broken.
        Files.writeString(config.toPath(), "dialtoneHostEnabled = true # on\n");
        Logs.of(E4mcConfigRecovery::recoverMalformedConfig);
        assertTrue(config.isFile());
        assertEquals(2, folder.list().length);
    }

    @Test
    void withoutE4mcTheLineChecksDecide() throws Exception {
        // The mod's classes alone, as where e4mc is not installed.
        URL classes = E4mcConfigRecovery.class.getProtectionDomain().getCodeSource().getLocation();
        // Because the parent is the platform loader and not the application loader, the parser on
        // the test classpath is out of reach and the class is defined afresh here.
        ClassLoader withoutE4mc = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
        // The class comes from a different loader than the one compiled against, so the method is
        // found by reflection. setAccessible is needed if the method is not public, since the same
        // package name in another loader is a different runtime package.
        Method recover = Class.forName(E4mcConfigRecovery.class.getName(), true, withoutE4mc)
                .getDeclaredMethod("recoverMalformedConfig");
        recover.setAccessible(true);
        String[][] cases = {
            {"note = \"\"\"\nopen", "unterminated multiline TOML string"},
            {"a = 1\r\nname", "incomplete TOML assignment at line 2"},
            {"name = # nothing", "empty TOML value at line 1"},
            {"list = [\n  1,", "unterminated TOML array"},
            {"name = \"open # still open", "unterminated TOML string at line 1"},
            {"# c\nnote = \"\"\"\nx =\n\"\"\"\nname = \"a \\\" # b\" # c\none = \"\"\"1\"\"\"\n[dialtone]\nlist = [\n  \"a]\", # b]\n  [1, 2],\n]", null}
        };
        for (String[] check : cases) {
            emptyFolder();
            Files.writeString(config.toPath(), check[0]);
            String log = Logs.of(() -> {
                try {
                    recover.invoke(null);
                } catch (ReflectiveOperationException error) {
                    // Runnable cannot throw checked exceptions, so a reflection failure is
                    // rethrown as an AssertionError to fail the test rather than be lost.
                    throw new AssertionError(error);
                }
            });
            if (check[1] == null) {
                assertArrayEquals(new String[] {config.getName()}, folder.list(), log);
            } else {
                assertFalse(config.exists(), check[0]);
                assertTrue(log.contains("reason=" + check[1]), log);
            }
        }
    }
}
