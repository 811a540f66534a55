/*
 * Applies the camera state of a selected view object to the 3D model view. The action is enabled
 * only when the selection is exclusive to IViewObj and holds exactly one of them.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ShowView extends AMerlinOp implements IEventObserver {
  public static final UIHook CONTEXT_HOOK = new UIHook(
    new ShowView(),
    Intl.intl("Show in 3D View,-,Shows the 3D view from the view's perspective."), 0);

  public ShowView() {
    SelectionObserver.add(this, IViewObj.class);
    update(null);
  }

  @Override
  public void update(Events events) {
    setEnabled(getEnabled());
  }

  private boolean getEnabled() {
    MerlinData md = MerlinApp.getApp().getData();
    // A selection that isExclusive rejects for IViewObj disables the action before the count is
    // checked.
    if(!md.selection.isExclusive(IViewObj.class)) {
      return false;
    }
    Set<IViewObj> sel = md.selection.getSelected(IViewObj.class);
    return sel.size() == 1;
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    Set<IViewObj> selCameras = md.selection.getSelected(IViewObj.class);
    // run also handles an empty selection; with several selected, the first one the set's iterator
    // returns is shown.
    if(selCameras.isEmpty()) {
      return;
    }
    showIn3DView(md, selCameras.iterator().next());
  }

  /**
   * Static so other code can show any view object's camera without going through the selection.
   */
  public static void showIn3DView(MerlinData md, IViewObj cam) {
    MerlinApp.getApp().getModelView().applyCamera(cam.getCameraState());
  }
}
