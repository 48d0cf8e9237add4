package link.e4mc.session;

/**
 * Stand-in for e4mc Retro's Quiclime session class, the marker by which the Retro part finds the
 * e4mc Retro jar.
 */
public final class QuiclimeSession {
    private QuiclimeSession() {
    }
}
