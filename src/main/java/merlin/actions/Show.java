/*
 * Makes the selected objects visible in one undoable step; the static show lets other callers
 * reuse it for any collection.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class Show extends AVisibilityAction {
  public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("Show"));

  @Override
  public void run(MerlinApp app, MerlinData md) {
    show(app, md, getSelectedObjs(md));
  }

  public static void show(MerlinApp app, final MerlinData md, final Collection<?> objs) {
    try(MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("Show"));
      // An empty set is passed as the second collection argument.
      Visibility.setVisibility(md, objs, Collections.EMPTY_SET, true);
      Undo.end(md);
    }
  }
}
