package folk.sisby.kaleido.lib.quiltconfig.api.values;

/**
 * Stand-in for the config value that e4mc ships (Quilt Config's TrackedValue, shaded by Kaleido):
 * e4mc reads value(), and an override set at run time takes the place of the configured value.
 */
public final class TrackedValue<T> {
    private final T configured;
    private volatile T override;

    public TrackedValue(T configured) {
        this.configured = configured;
    }

    public T value() {
        T current = override;
        return current != null ? current : configured;
    }

    public void setOverride(T value) {
        override = value;
    }
}
