package inferno.test.probs;

import common.io.FileUtil;
import inferno.sim.KB;
import inferno.test.EnvUtil;
import inferno.test.Prob;
import inferno.test.TestPrefs;
import inferno.test.Tweaks;
import inferno.test.tests.IFinalTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The models of a nightly suite: the .txt (not a model's outputs), .pth and .zip files in the
 * suite's folder of the input files (SOURCE_DIR, or Prob.INPUT_FILE_ROOT when it is unset), one
 * problem each, run unchanged; a problem passes when every occupant has left by the end.
 */
final class InputFolder {
  private static final Logger LOGGER = Logger.getLogger(InputFolder.class.getName());
  /** Wall-clock limit of one problem, in seconds. */
  static final long TIME_LIMIT = 1800;

  private InputFolder() {
  }

  /** Every occupant of the model has left. */
  private static class AllLeft implements IFinalTest {
    /**
     * Empty until evalFinal has run.
     */
    private String d_expl = "";

    @Override
    public boolean evalFinal(KB kb) {
      // A model with no occupants passes, as "0 of 0 occupants left".
      int left = kb.getCompletedOccs().size(), all = kb.getAllAgentsEver().size();
      d_expl = left + " of " + all + " occupants left";
      return left == all;
    }

    @Override
    public String explain() {
      return d_expl;
    }
  }

  static List<Prob> probs(String suite) {
    String srcDir = EnvUtil.get(TestPrefs.SOURCE_DIR);
    File root = srcDir.isEmpty() ? new File(Prob.INPUT_FILE_ROOT) : EnvUtil.getDir(TestPrefs.SOURCE_DIR);
    // a .txt model's outputs lie beside it: of these only its summaries and logs end in .txt
    File[] models = new File(root, suite).listFiles((dir, name) -> name.matches("(?i).*\\.(txt|pth|zip)")
        && Stream.of(FileUtil.SUFFIX_SUMMARY, FileUtil.SUFFIX_PERFORMANCE, FileUtil.SUFFIX_STUCK).noneMatch(name::endsWith));
    List<Prob> probs = new ArrayList<>();
    // listFiles gives null when the folder is missing or unreadable; the suite then has no
    // problems instead of failing.
    if (models == null) {
      LOGGER.warning("No input folder for suite " + suite + " in " + root);
      return probs;
    }
    // listFiles has no set order; sorting keeps the run order the same each night.
    Arrays.sort(models);
    // Names are relative to the input root, e.g. Queues/a.txt where the separator is '/'.
    for (File model : models)
      probs.add(new Prob(suite + File.separator + model.getName(), TIME_LIMIT, Tweaks.NOCHANGE_STEERING)
          .setFinalTests(new AllLeft()));
    return probs;
  }
}
