package inferno.test;

import inferno.test.probs.DynamicAttractors;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class is just for temporary test suites.
 */

public class TempTests implements ITestSuite {

  /**
   * Current temporary suite holds only the dynamic attractor problems.
   */
  @Override
  public Collection<Prob> getTests() {
    ArrayList<Prob> probs = new ArrayList<>();

    probs.addAll(DynamicAttractors.getTestProbs());

    return probs;
  }
}
