/*
 * Adds a new attractor with the TEMPLATE place type as one undo step, then selects it. The
 * main-menu instance always adds it to the model's template root and never tracks the selection.
 * The context-menu instance listens to selection changes and adds it to a selected template group
 * when there is one.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewAttractorTemplateObject extends AMerlinOp implements IEventObserver {
  private static final String s_uiHookLbl   = Intl.intl("New Trigger Template");
  public static final UIHook  MENU_HOOK     =
      new UIHook(new NewAttractorTemplateObject(true),
          s_uiHookLbl, EntryPointFactory.attractorIcon);
  public static final UIHook  CONTEXT_HOOK  =
      new UIHook(new NewAttractorTemplateObject(false),
          s_uiHookLbl);
  private final boolean       d_mainMenu;

  public NewAttractorTemplateObject(final boolean mainMenu) {
    d_mainMenu = mainMenu;
    if (!d_mainMenu) {
      SelectionObserver.add(this, IMerlinObj.class);
      update(null);
    }
  }

  @Override
  public void update(final Events events) {
    final MerlinData md = MerlinApp.getApp().getData();
    // Enabled only when md.selection.isSingleExclusive accepts the selection for the template
    // group and template root classes.
    setEnabled(md.selection.isSingleExclusive(AttractorTemplateComp.class, AttractorRootComp.class));
  }

  @Override
  public void run(final MerlinApp app, final MerlinData md) {
    try (final MerlinData.WriteLock undoEx = md.lockWrite()) {
      Undo.begin(Intl.intl("Add Trigger Template"));
      AttractorTemplateComp group = null;
      // When several template groups are selected, the first one the set returns is used.
      if (!d_mainMenu) {
        final Set<AttractorTemplateComp> selTemplateGroups =
            md.selection.getSelected(AttractorTemplateComp.class);
        if (!selTemplateGroups.isEmpty()) {
          group = selTemplateGroups.iterator().next();
        }
      }
      if (group == null) {
        group = md.attractorTemplates;
      }
      // The current name is taken before the generator advances, so the next attractor gets a new
      // name. The queue object name generator is advanced as well.
      final Attractor newAttractor = new Attractor(md.attractorsNameGen.getCurrentName());
      md.attractorsNameGen.nextName();
      newAttractor.setProperty(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
      md.queueObjectNameGen.nextName();
      // The delete undo entry is recorded before the add so that undoing removes the attractor.
      // The selection entry is likewise recorded before the selection changes.
      Undo.insertUndoEntry_delete(md, group, newAttractor);
      group.add(newAttractor);
      Undo.insertUndoEntry_restoreSelection(md);
      md.selection.set(newAttractor);
      Undo.end(md);
    }
  }
}
