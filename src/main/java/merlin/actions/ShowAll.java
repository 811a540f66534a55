/*
 * Makes every object returned by getAllObjects visible in one undoable step under a write lock,
 * passing an empty set as the second collection.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class ShowAll extends AVisibilityAction {
  public static final UIHook UI_HOOK =
    new UIHook(new ShowAll(), Intl.intl("Show All"));

  public ShowAll() {
    super(true);
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    try(MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("Show All"));
      Collection<?> toShow = getAllObjects(md);
      Visibility.setVisibility(md, toShow, Collections.EMPTY_SET, true);
      Undo.end(md);
    }
  }
}
