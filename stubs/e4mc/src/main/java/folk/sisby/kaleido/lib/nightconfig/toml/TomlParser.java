package folk.sisby.kaleido.lib.nightconfig.toml;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.io.Reader;

/**
 * Stand-in for the TOML parser that e4mc ships (night-config's, shaded by Kaleido): it hands the
 * parsing on to night-config, so malformed TOML throws from parse.
 */
public final class TomlParser {
    public CommentedConfig parse(Reader reader) {
        return new com.electronwill.nightconfig.toml.TomlParser().parse(reader);
    }
}
