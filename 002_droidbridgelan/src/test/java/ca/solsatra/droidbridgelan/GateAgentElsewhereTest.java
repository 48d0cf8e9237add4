package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Runs with the agent's class from a folder not named DroidBridgeLibPatcher (the agent-elsewhere execution). */
class GateAgentElsewhereTest {
    @Test
    void refusesAnAgentFromElsewhere() {
        assertEquals("javaagent is not DroidBridgeLibPatcher", DroidBridgeGate.verify().reason);
    }
}
