package link.e4mc;

/**
 * Stand-in for e4mc's client entry class; the mod only looks it up to tell that e4mc is there.
 */
public final class E4mcClient {
    private E4mcClient() {
    }
}
