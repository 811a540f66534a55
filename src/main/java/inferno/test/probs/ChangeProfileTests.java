package inferno.test.probs;

import inferno.test.Prob;

import java.util.List;

/**
 * Nightly suite ChangeProfileTests: every model in its folder of the input files.
 */
public class ChangeProfileTests {
  /**
   * An empty list, with a logged warning, if the folder is missing.
   */
  public static List<Prob> getTestProbs() {
    return InputFolder.probs("ChangeProfileTests");
  }
}
