package ca.solsatra.droidbridgelan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Runs in a JVM that the launcher's agent is not attached to (the agent-missing execution). */
class GateAgentMissingTest {
  @Test
  void refusesWithoutTheAgent() {
    assertEquals("DroidBridgeLibPatcher javaagent is not attached", DroidBridgeGate.verify().reason);
  }
}
