package inferno.test;

import inferno.sim.KB;
import inferno.test.tests.IFinalTest;
import inferno.test.tests.IIntervalTest;

import java.util.Collection;
import java.util.List;

/**
 * Test-only suite for the regression runner: the one-room text model in the SOURCE_DIR folder
 * (a copy of src/test/resources/inferno/test/one_room.txt), plain and as the single entry
 * zipped_room.txt of one_room.zip.
 */
public class OneRoomSuite implements ITestSuite {

  /** All three occupants have left by the end. */
  static class AllLeft implements IFinalTest {
    private int d_left;

    @Override
    public boolean evalFinal(KB kb) {
      d_left = kb.getCompletedOccs().size();
      return d_left == 3 && kb.getActiveAgents().isEmpty();
    }

    @Override
    public String explain() {
      return d_left + " of 3 occupants left";
    }
  }

  /** No occupant is ever more than 4 m east of the room's west wall. */
  static class InRoom implements IIntervalTest {
    @Override
    public boolean evalInterval(KB kb) {
      return kb.getActiveAgents().stream().allMatch(a -> a.getOcc().loc.x <= 4.5);
    }

    @Override
    public String explain() {
      return "an occupant left the room";
    }
  }

  @Override
  public Collection<Prob> getTests() {
    return List.of(
        new Prob("one_room.txt", 60, Tweaks.NOCHANGE_STEERING)
            .setIntervalTests(new InRoom())
            .setFinalTests(new AllLeft()),
        new Prob("zipped ", "one_room.zip", 60, Tweaks.NOCHANGE_SFPE)
            .setFinalTests(new AllLeft()));
  }
}
