package inferno.test.probs;

import inferno.test.Prob;

import java.util.List;

/**
 * Nightly suite AssistedEvacuation: every model in its folder of the input files.
 */
public class AssistedEvacuation {
  /**
   * An empty list, with a logged warning, if the folder is missing.
   */
  public static List<Prob> getTestProbs() {
    return InputFolder.probs("AssistedEvacuation");
  }
}
