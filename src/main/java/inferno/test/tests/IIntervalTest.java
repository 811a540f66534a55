package inferno.test.tests;

import inferno.sim.KB;

/**
 * A check made on the running simulation at regular intervals (and once more at its end).
 */
public interface IIntervalTest {
  /** @return false if the simulation fails the check, which stops it */
  boolean evalInterval(KB kb);

  /** Why the last evaluation failed. */
  String explain();
}
