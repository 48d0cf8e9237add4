/*
 * Captures what an action prints to System.out, restoring the real console in a finally block even
 * if the action throws. It then echoes the capture to the console and returns it for assertions.
 */
package ca.solsatra.droidbridgelan;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The mod's log lines that an action writes. */
final class Logs {
    private Logs() {
    }

    static String of(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        // The echo happens only after the restore, so the output still appears in the test run; if
        // the action throws, it is skipped.
        console.print(out);
        return out.toString();
    }
}
