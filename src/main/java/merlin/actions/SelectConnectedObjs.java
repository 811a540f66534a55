/*
 * A generic action that replaces the selection with objects related to the deep-selected objects
 * of type SelT, found by a supplied function. The four static hooks configure it for occupants of
 * selected rooms, occupant targets in selected rooms, obstacles connected to selected rooms, and
 * rooms connected to selected obstacles. Each instance observes selection of its SelT and is
 * enabled while any object of that type is deep-selected. run records the prior selection for
 * undo, then clears it and selects the function's result.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SelectConnectedObjs<SelT extends IMerlinObj,T extends IMerlinObj> extends AMerlinOp implements IEventObserver {
    public static final UIHook ROOM_OCCS = new UIHook(
        new SelectConnectedObjs<IEgressOccupiable,EgressAgent>(IEgressOccupiable.class, SelectConnectedObjs::getOccupantsInNodes),
        Intl.intl("Select Occupants"));
    public static final UIHook ROOM_TARGETS = new UIHook(
        new SelectConnectedObjs<IEgressOccupiable,OccTarget>(IEgressOccupiable.class, SelectConnectedObjs::getTargetsInNodes),
        Intl.intl("Select Occupant Targets"));
    public static final UIHook ROOM_BLOCKAGES = new UIHook(
        new SelectConnectedObjs<IEgressOccupiable,EgressBlockage>(IEgressOccupiable.class, (md,objs) -> getConnections(objs, EgressBlockage.class)),
        Intl.intl("Select Obstacles"));
    public static final UIHook BLOCKAGE_ROOMS = new UIHook(
        new SelectConnectedObjs<EgressBlockage,IEgressOccupiable>(EgressBlockage.class, (md,objs) -> getConnections(objs, IEgressOccupiable.class)),
        Intl.intl("Select Rooms"));

    /**
     * Decides both which selected objects feed the function and which selection changes re-check
     * the enabled state.
     */
    private final Class<SelT> d_selType;
    /**
     * Takes the model and the deep-selected set and returns the objects to select.
     */
    private final BiFunction<MerlinData,Set<? extends SelT>,Collection<T>> d_getObjs;

    /**
     * The union of each room's occupants; the identity set keeps an agent once even if several
     * rooms list it.
     */
    public static Set<EgressAgent> getOccupantsInNodes(MerlinData md, Set<? extends IEgressOccupiable> nodes) {
        Set<EgressAgent> occs = new LinkedIdentityHashSet<>();
        for (IEgressOccupiable room : nodes) {
            occs.addAll(room.getOccupants());
        }
        return occs;
    }

    /**
     * Scans every occupant target in the model rather than the rooms, keeping targets whose room
     * is in nodes. Targets with no room are skipped.
     */
    public static List<OccTarget> getTargetsInNodes(MerlinData md, Set<? extends IEgressOccupiable> nodes) {
        List<OccTarget> occs = new ArrayList<>();
        for (OccTarget target : md.occTargets.flatten(OccTarget.class)) {
            IEgressOccupiable room = target.getRoom();
            if (room == null || !nodes.contains(room)) {
                continue;
            }
            occs.add(target);
        }
        return occs;
    }

    /**
     * The union of each object's connections of type topType, with duplicates dropped by identity.
     */
    public static <SelT extends IEgressObj, TopT extends IEgressObj> Set<TopT> getConnections(Set<? extends SelT> objs, Class<TopT> topType) {
        Set<TopT> result = new LinkedIdentityHashSet<>();
        for (SelT obj : objs) {
            result.addAll(obj.getConnections(topType));
        }
        return result;
    }

    public SelectConnectedObjs(Class<SelT> selType, BiFunction<MerlinData,Set<? extends SelT>,Collection<T>> getObjs) {
        d_selType = selType;
        d_getObjs = getObjs;
        // Registers for selection changes of selType, then sets the initial enabled state.
        SelectionObserver.add(this, selType);
        update(null);
    }


    @Override
    public void run(MerlinApp app, MerlinData md) {
        Undo.begin(Intl.intl("Select Connected Objects"));
        Undo.insertUndoEntry_restoreSelection(md);

        Set<SelT> ieComps = md.selection.getDeepSelected(d_selType);
        Collection<T> objs = d_getObjs.apply(md, ieComps);

        // The originally selected objects are dropped; an empty result leaves nothing selected.
        md.selection.clear();
        md.selection.selectAll(objs);

        Undo.end(md);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;
        setEnabled(!sel.isDeepEmpty(d_selType));
    }

}
