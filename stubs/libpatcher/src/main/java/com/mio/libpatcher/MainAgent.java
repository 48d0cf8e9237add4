package com.mio.libpatcher;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in for the DroidBridge launcher's LibPatcher javaagent. The launcher attaches it with
 * -javaagent; the mods only look for its class and the jar it comes from, so it patches nothing.
 */
public final class MainAgent {
    private MainAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
    }
}
