/*
 * Gives fresh random seeds to each selected component element that MerlinUtil.canRandomize
 * accepts, as one undoable Randomize step. The instance observes selection changes and stays
 * enabled only while that filtered, flattened selection is non-empty. run recomputes the same list
 * under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewSeeds extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK= new UIHook ( new NewSeeds(),
			Intl.intl("Randomize,-,Generate new random seeds for selected occupants and occupant sources."));
	
	public NewSeeds () {
		SelectionObserver.add(this, ICompElement.class);
		update(null);
	}
	
	@Override
	public void update(Events events) {
		MerlinData data = MerlinApp.getApp().getData();
		MerlinSelectionModel sel=data.selection;
		
		setEnabled(!getObjs(sel).isEmpty());
	}
	
	/**
	 * Both update and run use this filter, so enablement matches the set of objects run changes.
	 */
	private Collection<ICompElement> getObjs(MerlinSelectionModel sel) {
		return sel.flatten(ICompElement.class, MerlinUtil::canRandomize);	
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		try ( MerlinData.WriteLock lock = md.lockWrite() ) {
			Undo.begin(Intl.intl("Randomize"));
						
			// The result is copied into an ArrayList, so the undo entry and the loop work on the
			// same fixed list.
			Collection<ICompElement> selObjs=new ArrayList<> ( getObjs(md.selection) );
			if ( selObjs.isEmpty() ) {
				return;
			}			
			
			// The old SEED values are captured for undo before any element is overwritten.
			Undo.insertUndoEntry_propRestore(md, selObjs, MerlinData.SEED);
			for ( ICompElement agent : selObjs ) {
				agent.setProp(MerlinData.SEED, MerlinUtil.newSeed());	
			}			
			
			Undo.end(md);	
		}		
	}

}
