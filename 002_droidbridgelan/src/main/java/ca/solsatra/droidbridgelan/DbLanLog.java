/*
 * Writes log messages to standard output with a fixed DroidBridgeLAN prefix.
 */
package ca.solsatra.droidbridgelan;

final class DbLanLog {
    private DbLanLog() {
    }

    static void info(String message) {
        System.out.println("DroidBridgeLAN: " + message);
    }
}
