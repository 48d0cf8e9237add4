/*
 * Writes messages with a fixed DroidBridgeLAN-Retro prefix to standard output.
 */
package ca.solsatra.droidbridgelan;

final class DbLanLog {
  private DbLanLog() {
  }

  static void info(String message) {
    System.out.println("DroidBridgeLAN-Retro: " + message);
  }
}
