package inferno.test.probs;

import inferno.test.Prob;

import java.util.List;

/**
 * Nightly suite Blockages: every model in its folder of the input files.
 */
public class Blockages {
  /**
   * An empty list, with a logged warning, if the folder is missing.
   */
  public static List<Prob> getTestProbs() {
    return InputFolder.probs("Blockages");
  }
}
