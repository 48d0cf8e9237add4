package link.e4mc;

/**
 * Stand-in for e4mc's Quiclime session class; the mod only looks it up to tell that e4mc is there.
 */
public final class QuiclimeSession {
    private QuiclimeSession() {
    }
}
