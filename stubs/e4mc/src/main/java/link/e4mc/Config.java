package link.e4mc;

import folk.sisby.kaleido.lib.quiltconfig.api.values.TrackedValue;

/**
 * Stand-in for e4mc's Config: its single instance and the two Dialtone switches, on by default.
 */
public final class Config {
    public static final Config INSTANCE = new Config();

    public final TrackedValue<Boolean> dialtoneHostEnabled = new TrackedValue<>(Boolean.TRUE);
    public final TrackedValue<Boolean> dialtonePlayerEnabled = new TrackedValue<>(Boolean.TRUE);

    private Config() {
    }
}
