/*
 * Adds a new, auto-named queue object to the model as one undoable step, then selects it. The
 * context-menu instance puts the queue into a selected QueueObjectComp when one exists; the
 * main-menu instance always uses md.queues. Only the context instance observes selection changes,
 * enabling itself from md.selection.isSingleExclusive(QueueObjectComp.class).
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewQueueObject extends AMerlinOp implements IEventObserver {
	private static final String s_uiHookLbl=Intl.intl("New Queue...");
	public static final UIHook MENU_HOOK = new UIHook(new NewQueueObject(true), s_uiHookLbl, EntryPointFactory.queueIcon);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewQueueObject(false), s_uiHookLbl);
	
	/**
	 * True for the main-menu instance, which registers no selection observer and never looks for a
	 * selected group.
	 */
	private final boolean d_mainMenu;
	
	public NewQueueObject ( boolean mainMenu ) {
		d_mainMenu=mainMenu;
		if ( !d_mainMenu ) {
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}
	
	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		setEnabled ( md.selection.isSingleExclusive(QueueObjectComp.class) );
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md ) {
		
		try ( MerlinData.WriteLock lock = md.lockWrite() ) {					
			Undo.begin(Intl.intl("Add Queue"));
			QueueObjectComp group=null;
			if ( !d_mainMenu ) {				
				// If several groups are selected, the set's iterator decides which one receives
				// the queue.
				Set<QueueObjectComp> selQueueGroups = md.selection.getSelected(QueueObjectComp.class);
				if ( !selQueueGroups.isEmpty() ) {
					group=selQueueGroups.iterator().next();
				}				
			} 
			if ( group==null ) {
				group = md.queues;
			}				
			// The current name is read before nextName advances the generator, so each new queue
			// takes the pending name and the next call gets another.
			QueueObject newQ = new QueueObject ( md.queueObjectNameGen.getCurrentName() );
			md.queueObjectNameGen.nextName();
			// The delete entry is recorded before the insert, so undoing removes newQ from the
			// same group.
			Undo.insertUndoEntry_delete(md, group, newQ);
			group.add(newQ);
			// The old selection is saved for undo before the new queue replaces it.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(newQ);
			Undo.end(md);			
		}
	}		

}
