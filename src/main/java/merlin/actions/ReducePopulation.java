/*
 * Lets the user cut the selected egress occupants down to a chosen count. The selection is
 * flattened to agents, taking both directly selected agents and the occupants of selected
 * occupiable geometry. That same list decides whether the action is enabled and is what run works
 * on. run asks a modal dialog for the new count and which occupants to keep, turns the difference
 * into a slice of the list, and hands that slice to Delete.uiDelete.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class ReducePopulation extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ReducePopulation(), Intl.intl("Reduce Population..."));

    public ReducePopulation() {
        // Enablement is re-evaluated whenever the selection changes; the explicit update(null)
        // sets the initial state.
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(!getSelection(md).isEmpty());
    }
    
    private Collection<EgressAgent> getSelection(MerlinData md)
    {
        // The filter keeps only agents and occupiable objects, so the cast in the lambda below
        // cannot fail for anything else that is selected.
        Collection<IMerlinObj> sel = md.selection.flatten(IMerlinObj.class, new TypeFilter(EgressAgent.class, IEgressOccupiable.class));
        
        return theUtil.flatMap(sel, obj -> {
           if (obj instanceof EgressAgent)
               return Collections.singleton((EgressAgent)obj);
           else
               return ((IEgressOccupiable)obj).getOccupants();
        });
    }
    
    private static class NewCountDlg extends guiDialog {
        private static final long serialVersionUID = -8432406727249271099L;
        
        private final guiComboBox<Position> positionCB;
        private final ValueField<Integer> countFld;
        
        private static enum Position {
            RANDOM(Intl.intl("Random")),
            FRONT(Intl.intl("First items in selection")),
            BACK(Intl.intl("Last items in selection"));
            public final String desc;
            Position(String desc) { this.desc = desc; }
        }
        
        public NewCountDlg(Window parent, int maxValue) {
            super(parent, Intl.intl("Occupant Count"), 9);
            
            // The field defaults to maxValue, the current population, so accepting the dialog
            // unchanged gives removeCount 0 in run and nothing is deleted. The inclusive range
            // 0..maxValue keeps removeCount between 0 and the list size.
            countFld = ValueFields.intFld(maxValue,IntVR.between(0, maxValue, true, true));

            positionCB = new guiComboBox<>(Position.values());
            positionCB.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 2264433975774340960L;
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Shows the localized description rather than the enum constant's name.
                    setText(((Position)value).desc);
                    return this;
                }
            });
 
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new Object[] { Intl.intl("New occupant count:"), countFld, 1.0 });
            gb.addRow(new Object[] { Intl.intl("Occupants to keep:"), positionCB, 1.0 });
            gb.finalizeRows();
        }
        
        public int getCount() { return countFld.getValue(); }
        public Position getPosition() { return (Position)positionCB.getSelectedItem(); }
        
    }
    
    /**
     * One shared generator with a fixed seed, so the sequence of random picks repeats from one
     * application start to the next, while each call continues where the previous one left off.
     */
    private static final Random s_rand = new Random(4204460082L);

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Collection<EgressAgent> agents = getSelection(md);
        if (agents.isEmpty())
            return;
        
        List<EgressAgent> selGeom = new ArrayList<>(agents);
        // A null result means the dialog closed with anything other than result 1.
        Pair<Integer,NewCountDlg.Position> newCount = md.ui(() -> {
            NewCountDlg dlg = new NewCountDlg(app.getActiveFrame(), selGeom.size());
            if (dlg.doModal() != 1)
                return null;
            return new Pair<>(dlg.getCount(), dlg.getPosition());
        });
        if (newCount == null)
            return;
        
        // Example: 10 occupants and a new count of 7 give removeCount 3.
        int removeCount = selGeom.size() - newCount.v1;
        if (removeCount == 0)
            return;
        
        List<EgressAgent> toRemove;
        // Keeping zero removes the whole list without consulting the position choice.
        if (removeCount == selGeom.size())
            toRemove = selGeom;
        else {
            switch (newCount.v2) {
            case RANDOM:
                // The copy is shuffled, not the selection, and its first removeCount entries form
                // a random subset to remove.
                Collections.shuffle(selGeom, s_rand);
                toRemove = selGeom.subList(0, removeCount);
                break;
            case FRONT:
                // FRONT keeps the first items, so the tail goes: with 10 occupants and removeCount
                // 3, indices 7 to 9 are removed.
                toRemove = selGeom.subList(selGeom.size() - removeCount, selGeom.size());
                break;
            case BACK:
                // BACK keeps the last items, so the head goes: with 10 occupants and removeCount
                // 3, indices 0 to 2 are removed.
                toRemove = selGeom.subList(0, removeCount);
                break;
            default: assert(false); toRemove = Collections.emptyList();
            }
        }
        
        Delete.uiDelete(app, md, toRemove, true);
    }

}
