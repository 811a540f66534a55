/*
 * Finds every object that references a selected object and lists them in a modeless dialog; the
 * action is enabled only when the selection holds an IMerlinObj.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.ShowObjectsDlg;
import merlin.util.Dependencies;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class ShowReferencingObjects extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new ShowReferencingObjects(), Intl.intl("Show Referencing Objects..."));

  public ShowReferencingObjects() {
    SelectionObserver.add(this, IMerlinObj.class);
    update(null);
  }

  @Override
  public void run(final MerlinApp app, final MerlinData md) {
    // An identity-based linked set keeps each referencing object once, compared by identity rather
    // than equals, in the order it was found.
    Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
    // Any object may be a source, targets are limited to selected objects, and each reported pair
    // adds only its source.
    Dependencies.getObjReferences(md, Predicates.alwaysTrue(),
                                   obj -> md.selection.isSelected(obj),
                                   (src, target) -> referencing.add(src));
    ShowObjectsDlg dlg = new ShowObjectsDlg(app.getActiveFrame(), md,
                                             Intl.intl("Show Referencing Objects"),
                                             Intl.intl("Select Referencing Objects"),
                                             referencing);
    dlg.doModeless();
  }

  @Override
  public void update(Events events) {
    MerlinData md = MerlinApp.getApp().getData();
    // isDeepEmpty is called with IMerlinObj, so the action turns off when that check finds none in
    // the selection.
    setEnabled(!md.selection.isDeepEmpty(IMerlinObj.class));
  }
}
