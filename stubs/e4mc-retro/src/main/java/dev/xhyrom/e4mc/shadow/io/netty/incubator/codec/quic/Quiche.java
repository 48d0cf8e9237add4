package dev.xhyrom.e4mc.shadow.io.netty.incubator.codec.quic;

/**
 * Stand-in for the Quiche class that e4mc Retro shades; its package names the JNI library that it
 * loads, libdev_xhyrom_e4mc_shadow_netty_quiche.so.
 */
public final class Quiche {
    private Quiche() {
    }
}
