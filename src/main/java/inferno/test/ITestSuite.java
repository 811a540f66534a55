package inferno.test;

import java.util.Collection;

/**
 * A named set of problems for the regression runner; chosen with the TESTSUITE setting.
 */
public interface ITestSuite {
  /**
   * The problems the runner runs for this suite.
   */
  Collection<Prob> getTests();
}
