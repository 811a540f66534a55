/*
 * Adds a named group node under a chosen composite. Two instances are published. The menu one
 * leaves its enabled state untouched. The context one watches the selection and is enabled only
 * when exactly one composite is exclusively selected and that composite accepts groups. run
 * gathers the candidate parents and picks a default, then addNewGroup shows a modal dialog. Under
 * a write lock and as one undo step, addNewGroup then creates the group, attaches it, makes it the
 * working group if it lies under the active floor, and selects it.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NewGroupDlg;
import merlin.gui.guiUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

public class NewGroup
    extends AMerlinOp
    implements IEventObserver
{
    public static final Icon newGroupNodeIcon = guiUtil.loadMerlinIcon("newcomposite16_2.gif", 16);

    public static final UIHook MENU_HOOK = new UIHook(new NewGroup(false), Intl.intl("New Group Node...,-,Add a new group node"), newGroupNodeIcon);
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(true), Intl.intl("New Group Node...,-,Add a new group node"));
    
    private final boolean d_context;
    
    public NewGroup(boolean context)
    {
        d_context = context;

        // The observer is registered before the first update, so the context hook has a correct
        // enabled state from the start.
        if (d_context)
        {
            SelectionObserver.add(this, Composite.class);
            update(null);
        }
    }
    
    /**
     * The same predicate filters the candidate parents here and is passed to the dialog.
     */
    private final static Predicate<Composite> s_filter = (c) -> { return c.canAddGroup(); };
    
    @Override
    public void update(Events events)
    {
        if (d_context)
        {
            final MerlinData md = MerlinApp.getApp().getData();
            // The && order means iterator().next() runs only once a single, exclusively Composite
            // selection is confirmed.
            setEnabled(md.selection.getSelectionCount() == 1 && md.selection.isExclusive(Composite.class) && s_filter.test((Composite)md.selection.getSelected(Composite.class).iterator().next()));
        }
    }
    
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        Composite<?> defRoot = null;
        // Relies on the enablement rule: in context mode exactly one composite is selected.
        if (d_context)
            defRoot = (Composite)md.selection.getSelected(Composite.class).iterator().next();

        final List<Composite> roots = new ArrayList<Composite>();
        //note order -- ordered by project, attractors, then floors, so that defaults to project if possible
        roots.addAll(theUtil.filter(md.getChildren(), Composite.class, s_filter));
        roots.addAll(theUtil.filter(md.attractorsRoot.getChildren(), Composite.class, s_filter));
        // Floors are added without the canAddGroup filter.
        roots.addAll(md.floors.getMembers(Floor.class));
        
        if (defRoot == null)
            defRoot = roots.iterator().next();
        
        addNewGroup(app, md, roots, defRoot);
    }
    
    public static void addNewGroup(MerlinApp app, MerlinData md, final Collection<? extends Composite> roots, final Composite<?> defRoot)
    {
        final NewGroupDlg<Composite> dlg = new NewGroupDlg<Composite>(app.getMainFrame(), md, roots, defRoot, Composite.class, s_filter, Intl.intl("Group Node"));
        // Any dialog result other than 1 leaves the model untouched.
        if (dlg.doModal() != 1)
            return;
        
        try (MerlinData.WriteLock lock = md.lockWrite())
        {
            final Composite<?> parentGroup = dlg.getParentGroup();
            final String newName = dlg.getNewGroupName();
            
            final Composite<?> group = parentGroup.newGroup(newName);
            // A null group means the parent declined. This returns before Undo.begin, so no empty
            // undo step is opened.
            if (group == null)
            {
                return;
            }
            

            Undo.begin(Intl.intl("New Group Node"));

            // The delete entry is recorded before the add, so undo removes the new group.
            Undo.insertUndoEntry_delete(md, parentGroup, group);
            parentGroup.add(group);

            // This cast assumes that groups created under the active floor are GeomComposite
            // instances.
            if (md.hierarchy.isDescendent(md.activeFloor(), group))
                SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), (GeomComposite)group);
            
            // The earlier selection is saved before it is replaced, so undo restores it as well.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(group);
            
            Undo.end(md);
        }
    }

}
