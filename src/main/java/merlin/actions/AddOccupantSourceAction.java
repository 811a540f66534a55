/*
 * Creates one occupant source for each selected door and for each selected occupiable that passes
 * the occupant-allowed filter, all in a single undoable edit. The constructor registers the action
 * for data events and sets its enabled state at once. The enabled test in update and the component
 * gathering in run use the same selection rule. run passes the components to addOccSources, which
 * builds the sources and appends them to the occupant-source list.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccSourceBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class AddOccupantSourceAction extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(), Intl.intl("Add Occupant Source"));

  public AddOccupantSourceAction() {
    MerlinApp.getApp().getData().getEvents().addObserver(this);
    update(null);
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    INameGenerator nameGenerator = md.occSourceNameGen;
    // The write lock covers the whole undo group. The finally block closes the group even when
    // building a source throws.
    try (MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("New Occupants Source"));
      try {
        List<IEgressComp> comps = new ArrayList<>();
        comps.addAll(md.selection.flatten(EgressDoor.class));
        // get selected occupiable
        comps.addAll(md.selection.flatten(IEgressOccupiable.class).stream().filter(OccSourceObj.occsAllowedFilter()).collect(Collectors.toList()));
        addOccSources(md, nameGenerator, comps);
      }
      finally {
        Undo.end(md);
      }
    }
  }
  
  @Override
  public void update(Events events) {
    MerlinApp app = MerlinApp.getApp();
    MerlinData data = app.getData();
    MerlinSelectionModel sel = data.selection;
    setEnabled(!sel.flatten(EgressDoor.class).isEmpty() || sel.flatten(IEgressOccupiable.class).stream().anyMatch(OccSourceObj.occsAllowedFilter()));
  }
    
  /**
   * Each component gets its own source, named through the shared generator. nextName is called
   * after each source is built, before the next component is handled.
   */
  public static void addOccSources(MerlinData md, INameGenerator nameGenerator, Collection<? extends IEgressComp> comps) {
    List<OccSourceObj> sources = new ArrayList<>(comps.size());
    for (IEgressComp c : comps) {
      OccSourceObj obj = OccSourceBuilder.createOccSourceObj(md, null, c, nameGenerator);
      sources.add(obj);
      nameGenerator.nextName();
    }
    // The insert index equals the current member count, so the new sources go after all existing
    // ones, in the order of comps.
    AddObject.add(md, md.occSources, md.occSources.getMembers().size(), sources);
  }
}
