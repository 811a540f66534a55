package inferno.test.tests;

import inferno.sim.KB;

/**
 * A check made on the results of a finished simulation.
 */
public interface IFinalTest {
  /** @return false if the results fail the check */
  boolean evalFinal(KB kb);

  /** Why the last evaluation failed. */
  String explain();
}
