/*
 * Selects the EgressAgents within the current selection whose profile has a non-zero getNumLocal
 * count. Both enablement and run use getCustomAgents on the directly selected IMerlinObj objects,
 * which MerlinUtil.flatten expands to the agents passing the predicate. run replaces the selection
 * under the write lock as one undo step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectCustomOccs extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
        new SelectCustomOccs(),
        Intl.intl("Select Customized Occupants"));

    public SelectCustomOccs() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        Collection<EgressAgent> customAgents = getCustomAgents(
            MerlinApp.getApp().getData().selection.getSelected(IMerlinObj.class));
        // The action is enabled only when at least one agent with a local profile count is
        // reachable from the selection.
        setEnabled(!customAgents.isEmpty());
    }

    private static Collection<EgressAgent> getCustomAgents(Collection<? extends IMerlinObj> objs) {
        return MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>() {
            @Override public boolean test(EgressAgent o) {
                // Any count other than zero qualifies, including negative values.
                return o.getProfile().getNumLocal() != 0;
            }
        });
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Customized Occupants"));
            Undo.insertUndoEntry_restoreSelection(md);
            // select the occupants
            Collection<EgressAgent> agents = new ArrayList<>(
                    getCustomAgents(md.selection.getSelected(IMerlinObj.class)));
            md.selection.set(agents);
            Undo.end(md);
        }
    }
}
