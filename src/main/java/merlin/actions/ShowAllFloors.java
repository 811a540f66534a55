/*
 * Makes every Floor among the model's floors visible in one undoable step under a write lock,
 * passing an empty Floor list as the second collection.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

public class ShowAllFloors extends AMerlinOp {
  public static final UIHook UI_HOOK =
    new UIHook(new ShowAllFloors(), Intl.intl("Show All Floors"));

  @Override
  public void run(MerlinApp app, MerlinData md) {
    try(MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("Show All Floors"));
      Visibility.setVisibility(md, md.floors.getMembers(Floor.class),
                                Collections.<Floor>emptyList(),
                                true);
      Undo.end(md);
    }
  }
}
