/*
 * Extends the selection of egress components along their connections. The user chooses to add only
 * directly connected components or everything reachable. The action is enabled while any
 * IEgressComp is deep-selected, and the option chosen last becomes the default next time. The
 * public static helpers follow getConnections and ignore connected objects that are not
 * IEgressComp.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SelectConnectedComps extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
        new SelectConnectedComps(),
        Intl.intl("Select Connected Components"));
    /**
     * run compares the dialog result with these constants by reference, so the same instances must
     * be offered and returned.
     */
    private final static String ADJACENT = Intl.intl("Immediately adjacent");
    private final static String ALL = Intl.intl("Entire graph");

    public SelectConnectedComps() {
        SelectionObserver.add(this, IEgressComp.class);
        update(null);
    }

    /**
     * Per-instance memory of the last choice, starting at ADJACENT.
     */
    private String d_defOption = ADJACENT;

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;
        setEnabled(!sel.isDeepEmpty(IEgressComp.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // create input list
        Object[] optionsList = {ADJACENT, ALL};
        Object selectedOption = JOptionPane.showInputDialog(app.getActiveFrame(),
            Intl.intl("Which connected components should be selected?"),
            Intl.intl("Select Connected Components"),
            JOptionPane.QUESTION_MESSAGE,
            null, optionsList, d_defOption);

        // A cancel returns here, before the undo group is opened.
        if (selectedOption == null) {
            // Cancelling leaves the selection and undo history untouched.
            return;
        }
        Undo.begin(Intl.intl("Select Connected Components"));
        Undo.insertUndoEntry_restoreSelection(md);

        Set<IEgressComp> comps = md.selection.getDeepSelected(IEgressComp.class);
        Set<IEgressComp> connected;
        // Reference comparison works because showInputDialog returns one of the objects from
        // optionsList.
        if (selectedOption == ADJACENT) {
            connected = getAdjacentComps(md, comps);
        } else if (selectedOption == ALL) {
            connected = getConnectedComps(md, comps);
        } else {
            return;
        }
        d_defOption = (String) selectedOption;
        // select the connected components
        md.selection.selectAll(connected);

        Undo.end(md);
    }

    /**
     * Returns only the direct neighbours of the input nodes. An input appears only if another
     * input connects to it; for example, in the chain A–B–C, starting from A gives {B}.
     */
    public static Set<IEgressComp> getAdjacentComps(
            MerlinData md,
            Collection<? extends IEgressComp> nodes) {
        Set<IEgressComp> connected = new LinkedIdentityHashSet<>();
        for (IEgressComp comp : nodes) {
            Collection<? extends IEgressObj> x = comp.getConnections();
            for (IEgressObj y : x) {
                if (y instanceof IEgressComp) {
                    connected.add((IEgressComp) y);
                }
            }
        }
        return connected;
    }

    /**
     * A depth-first walk, since push and pop on the ArrayDeque act as a stack. closed starts with
     * the inputs, so they are always in the result; for example, in A–B–C, starting from A gives
     * {A, B, C}.
     */
    public static Set<IEgressComp> getConnectedComps(
            MerlinData md,
            Collection<? extends IEgressComp> nodes) {
        // perform a graph traversal from the starting nodes
        Set<IEgressComp> closed = new LinkedIdentityHashSet<>(nodes);
        Deque<IEgressComp> open = new ArrayDeque<>(nodes);
        while (!open.isEmpty()) {
            IEgressComp elem = open.pop();
            for (IEgressObj conn : elem.getConnections()) {
                if (conn instanceof IEgressComp) {
                    // add returns false for a component already seen, so each is pushed at most
                    // once and cycles end. Identity, not equals, decides "seen".
                    if (closed.add((IEgressComp) conn)) {
                        open.push((IEgressComp) conn);
                    }
                }
            }
        }
        return closed;
    }

}
