/*
 * Enables or disables the selected elements, together with the objects their change drags along.
 * Each instance watches data events and keeps its own enabled state in step with the current
 * selection. When run, collectAndValidate gathers the extra connected objects. For a disable, it
 * refuses if behavior actions reference the objects, and it asks for confirmation whenever extra
 * objects are affected. Only then is the ENABLED property set on everything collected, inside one
 * write lock and one undo step.
 */
package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.CachedSupplier;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

/** Enables or disables objects.
 * Enabling/disabling an object that is connected to other objects may seem a little weird
 * to the user because no visual effect appears for the user directly. (except different mesh) */
public class EnableAction extends AMerlinOp implements IEventObserver
{
    /** singleton instance. */
	public static final UIHook UI_ENABLE_HOOK = new UIHook(
	    new EnableAction(true),                                 
	    Intl.intl("Enable"));

    /** singleton instance. */
	public static final UIHook UI_DISABLE_HOOK = new UIHook(
	    new EnableAction(false),                                 
	    Intl.intl("Disable"));
	
	/**
	 * True for the Enable instance, false for the Disable instance; this flag drives both
	 * availability and the value written.
	 */
	private final boolean d_enable;
	
	public EnableAction(boolean enable)
	{
		d_enable = enable;
		// The static hooks construct both instances, so an app with its data must already exist
		// when this class is initialized.
		MerlinApp.getApp().getData().getEvents().addObserver(this);
		updateEnabled();
	}
	@Override public void update(Events events)
	{
		IEventRecord<? extends ICompElement> evts = events.getEvents(
		    ICompElement.class); 
		// Availability depends on the selection and on enabled states, and on elements appearing
		// or disappearing, so only those changes trigger a recheck.
		if (evts.hasChangedObjs(MerlinData.SELECTION_CHANGED, MerlinData.ENABLED) ||
			evts.hasRemovedObjs() || evts.hasAddedObjs()) 
		{
			updateEnabled();
		}
	}
	/**
	 * Makes the action available only when the selection could change state. For example, if every
	 * selected element is enabled, val is Boolean true, so Enable turns off and Disable turns on.
	 * A non-Boolean val, such as a mixed selection, leaves both available.
	 */
	private void updateEnabled()
	{
		MerlinData md = MerlinApp.getApp().getData();
		Set<ICompElement> sel = md.selection.getSelected(ICompElement.class);
		
	    // Get enableable objects of current selection
	    Set<Object> sharedProps = Composite.getPropTypes(0, sel);
	    // Turns the action off when the ENABLED property is not shared by the selection, which
	    // includes an empty selection.
	    if (!sharedProps.contains(MerlinData.ENABLED)) {
	        setEnabled(false);
	        return;
	    }
	    
	    Object val = Composite.getProperty(MerlinData.ENABLED, sel);

			if (d_enable)
		  setEnabled(!(val instanceof Boolean) || !((Boolean)val));
		else
		  setEnabled(!(val instanceof Boolean) || ((Boolean)val));
	}
	@Override public void run(MerlinApp app, MerlinData md)
	{
		String undoName = d_enable ? Intl.intl("Enable") : Intl.intl("Disable");
		// Uses the deep selection, so nested members are changed, whereas updateEnabled only looks
		// at the top-level selection.
		Set<ICompElement> sel = md.selection.getDeepSelected(ICompElement.class);

		// An empty result means the user cancelled or was blocked, so nothing is changed.
		Optional<Set<ICompElement>> allObjs = collectAndValidate(sel, app, md);
		if (!allObjs.isPresent()) {
		    return;
		}
		
		// One undo entry covers the selected and connected objects alike, so a single undo reverts
		// the whole toggle.
		try (MerlinData.WriteLock lock = md.lockWrite()) {
		    Undo.begin(undoName);
		    CompElementActions.setProperty(MerlinData.ENABLED, allObjs.get(), d_enable);
		    Undo.end(md) ;
		}
	}

	/** This method takes in the set of selected items, does some validation and impact calculation, 
	 * and pops up a warning if the selected items are going to affect other objects. 
	 *
	 * @param sel the set of objects which are currently selected
	 * @param app MerlinApp instance
	 * @param md MerlinData instance
	 * @return the Set of objects on which the enabled/disabled property is changed. */
	private Optional<Set<ICompElement>> collectAndValidate(
	    Set<ICompElement> sel, MerlinApp app, MerlinData md)
	{
	    Collection<AEgressComp> selectedComponents = theUtil.filter(sel, AEgressComp.class);
        Collection<OccSourceObj> selectedOccSources = theUtil.filter(sel, OccSourceObj.class);
        Collection<EgressAgent> selectedAgents = theUtil.filter(sel, EgressAgent.class);
        
        // Both lock sections and the components draw from this one supplier of the full dependency
        // snapshot.
        CachedSupplier<MerlinDepSnapshot> deps = new CachedSupplier<>(md::takeFullDependencySnapshot);
        IFilteredCollection<AMerlinObj> connObjs;
        try (MerlinData.ReadLock lock = md.lockRead()) {
    	    Collection<AMerlinObj> connectedObjs = new LinkedHashSet<>();

    	    // Each selected component reports the objects that must follow its enable state. The
    	    // set keeps them in order and drops duplicates.
    	    for (AEgressComp comp: selectedComponents) {
    	        connectedObjs.addAll(comp.getConnObjectsForEnable(md, deps));
    	    }
    	    // Enabling an occupant source or occupant that sits inside a disabled component would
    	    // be pointless, so that component is pulled in instead.
    	    if (d_enable) {
    	        for (OccSourceObj occSource: selectedOccSources) {
    	            IEgressComp comp = occSource.getProperty(OccSourceObj.PROP_COMPONENT);
    	            if (comp != null && comp instanceof AEgressComp && 
    	                !((AEgressComp)comp).isEnabled()) 
    	            {
                        connectedObjs.add((AEgressComp)comp);
                        // The selected object itself is removed from the extra set, because the
                        // selection is added back at the end anyway.
                        connectedObjs.remove(occSource);
    	            }
    	        }
    	        for (EgressAgent agent: selectedAgents) {
    	            IEgressOccupiable comp = agent.getRoom();
    	            if (comp != null && comp instanceof AEgressComp && 
    	                !((AEgressComp)comp).isEnabled()) 
    	            {
                        connectedObjs.add((AEgressComp)comp);
                        connectedObjs.remove(agent);
    	            }
    	        }
    	    }
    	    
    	    // Potential connected objects
    	    connObjs = theUtil.filter(connectedObjs, o -> {
    	            // Keeps only elements that have a real Boolean enabled state, that differs
    	            // from the target and that are not selected. connObjs therefore holds just the
    	            // extra objects the user is warned about.
    	            if (!(o instanceof ICompElement)) {
    	                return false;
    	            }
    	            ICompElement el = (ICompElement) o;
    	            if (!ICompElement.NOT_SUPPORTED.equals(el.getProperty(MerlinData.ENABLED)) && 
    	                !ICompElement.NON_UNIFORM.equals(el.getProperty(MerlinData.ENABLED))) 
    	            {
    	                // Already in the desired state
                        if (((Boolean) el.getProperty(MerlinData.ENABLED)).booleanValue() == d_enable) {
                            return false;
                        }
    	                return !sel.contains(el);
                    }
    	            return false;
    	        });
        }
	    
	    //Filter only selected, disableable objects
	    if (!sel.isEmpty() && !d_enable) {
	        //Disallow if any objects are referenced in a behavior
	        Set<IBehaviorAction> referencing = new LinkedHashSet<>();
	        
            // Runs only for a disable of a non-empty selection, because behavior actions must not
            // point at disabled components or elevators.
            try (MerlinData.ReadLock lock = md.lockRead()) {
                // Collects behavior actions that reference a selected component or a connected
                // object.
                deps.get().getObjReferences(IBehaviorAction.class, IEgressComp.class,
                        o -> selectedComponents.contains(o) || (o instanceof AMerlinObj && 
                                connObjs.contains((AMerlinObj)o)),
                        (source, target) -> referencing.add(source));
                // Elevators are checked against the selection directly.
                deps.get().getObjReferences(IBehaviorAction.class, Elevator.class,
                        o -> sel.contains(o), (source, target) -> referencing.add(source));
            }
            
	        // Any reference blocks the whole disable. The dialog only offers to select the
	        // referencing actions.
	        if (!referencing.isEmpty()) {
	            guiDialog dlg = new guiDialog(app.getActiveFrame(),
	                Intl.intl("Objects cannot be disabled"), 17);
	            GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
	            gb.addRow(String.format(Intl.intl("Objects cannot be disabled, because they are referenced by %d behavior actions."),
	                    referencing.size()));
	            gb.addRow(Intl.intl("Select referencing behavior actions?"));
	            if (dlg.doModal() == 1) {
	                try (MerlinData.WriteLock lock = md.lockWrite()) {
                        Undo.begin(Intl.intl("Select Referencing Behaviors"));

                        // Records the current selection first, so undoing this step brings the old
                        // selection back.
                        Undo.insertUndoEntry_restoreSelection(md);
                        md.selection.clear();
                        md.selection.selectAll(referencing);
                        
                        Undo.end(md);
	                }
	            }
	            // Returned whether or not the user chose to select the referencing actions.
	            return Optional.empty(); // Cancel whole operation
	        }
	    }
	    // Builds a count summary by type, with a comma only between non-empty parts. For example,
	    // 1 occupant and 2 doors give "1 occupant, 2 doors".
	    if (!connObjs.isEmpty()) {
	        //Show a warning

	        Collection<EgressAgent> agents = theUtil.filter(connObjs, EgressAgent.class);
            Collection<EgressRoom> rooms = theUtil.filter(connObjs, EgressRoom.class);
            Collection<EgressCorridor> corridors = theUtil.filter(connObjs, EgressCorridor.class);
            Collection<EgressDoor> doors = theUtil.filter(connObjs, EgressDoor.class);
            Collection<OccSourceObj> occSources = theUtil.filter(connObjs, OccSourceObj.class);
            
            String connObjMsg = ""; 
	        boolean addSep = false;
	        if (!agents.isEmpty()) {
	            connObjMsg += String.format(
	                agents.size() == 1? Intl.intl("%d occupant"): Intl.intl("%d occupants"),
	                agents.size());
	            addSep = true;
	        }
	        if (!rooms.isEmpty()) {
	            if (addSep) connObjMsg += ", ";
	            connObjMsg += String.format(
                    rooms.size() == 1? Intl.intl("%d room"): Intl.intl("%d rooms"),
                    rooms.size());
                addSep = true;
	        }
	        if (!corridors.isEmpty()) {
                if (addSep) connObjMsg += ", ";
                connObjMsg += String.format(
                    corridors.size() == 1? Intl.intl("%d stair/ramp"): Intl.intl("%d stairs/ramps"),
                    corridors.size());
                addSep = true;
	        }
	        if (!doors.isEmpty()) {
                if (addSep) connObjMsg += ", ";
                connObjMsg += String.format(
                    doors.size() == 1? Intl.intl("%d door"): Intl.intl("%d doors"),
                    doors.size());
                addSep = true;
	        }
	        if (!occSources.isEmpty()) {
                if (addSep) connObjMsg += ", ";
                connObjMsg += String.format(
                    occSources.size() == 1? Intl.intl("%d occupant source"): Intl.intl("%d occupant sources"),
                    occSources.size());
                addSep = true;
	        }
	        
	        String msg = String.format(d_enable ? Intl.intl(
                "Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?") : Intl.intl(
                "Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?"), 
                connObjMsg);
	        String title = d_enable? Intl.intl("Enable?"): Intl.intl("Disable?");
	        // Shown through md.ui. Any answer other than Yes, including closing the dialog,
	        // cancels the operation.
	        int choice = (Integer) md.ui(() -> JOptionPane.showConfirmDialog(
	            app.getActiveFrame(), msg, title, JOptionPane.YES_NO_OPTION));
	        if (choice != JOptionPane.YES_OPTION) {
	            return Optional.empty();
	        }
	    }
	    
	    // The selection comes first, followed by the connected extras; the set drops any
	    // duplicates.
	    Set<ICompElement> collectedObjs = new LinkedHashSet<>(sel);
	    connObjs.forEach(o -> collectedObjs.add((ICompElement) o));
	    return Optional.of(collectedObjs);
	}
}
