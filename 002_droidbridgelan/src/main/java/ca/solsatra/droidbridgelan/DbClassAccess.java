/*
 * Resolves a class by name through the thread context loader, this class's own loader and the
 * system loader, in that order, returning the first success so code loaded by a mod loader can
 * reach classes held by another loader.
 */
package ca.solsatra.droidbridgelan;

import java.util.LinkedHashSet;
import java.util.Set;

final class DbClassAccess {
    private DbClassAccess() {
    }

    static Class<?> find(String name, boolean initialize) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        // Duplicate loaders collapse in the set and a null context loader is skipped; if every
        // loader fails, the last ClassNotFoundException is rethrown.
        for (ClassLoader loader : candidateLoaders()) {
            if (loader == null) continue;
            try {
                return Class.forName(name, initialize, loader);
            } catch (ClassNotFoundException exception) {
                last = exception;
            }
        }
        if (last != null) throw last;
        return Class.forName(name, initialize, DbClassAccess.class.getClassLoader());
    }

    private static Set<ClassLoader> candidateLoaders() {
        LinkedHashSet<ClassLoader> loaders = new LinkedHashSet<ClassLoader>();
        try { loaders.add(Thread.currentThread().getContextClassLoader()); } catch (Throwable ignored) {}
        loaders.add(DbClassAccess.class.getClassLoader());
        try { loaders.add(ClassLoader.getSystemClassLoader()); } catch (Throwable ignored) {}
        return loaders;
    }
}
