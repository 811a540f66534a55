package inferno.test.probs;

import inferno.test.Prob;

import java.util.List;

/**
 * Nightly suite LongDoorPath: every model in its folder of the input files.
 */
public class LongDoorPath {
  /**
   * Models run in file-name order; a missing folder gives none.
   */
  public static List<Prob> getTestProbs() {
    return InputFolder.probs("LongDoorPath");
  }
}
