/*
 * Copies the selected attractors into the attractor template list as new templates and selects the
 * copies. The clones are built under a read lock, then added under a write lock as one undo step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ConvertToAttractorTemplate extends AMerlinOp implements IEventObserver
{
	private static final String s_uiHookLbl = Intl.intl("Copy to Trigger Template");
	public static final UIHook CONTEXT_HOOK = new UIHook(new ConvertToAttractorTemplate(), s_uiHookLbl);
	
	public ConvertToAttractorTemplate()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}
	
	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		// Enabled only when the selection holds only attractors or their groups and no
		// deep-selected attractor is already a template.
		setEnabled(
			md.selection.isExclusive(Attractor.class, AttractorRootComp.class, AttractorComp.class) &&
			md.selection.getDeepSelected(Attractor.class).stream().noneMatch(Attractor::isTemplate)
		);
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		List<Attractor> newAttractors = new ArrayList<>();
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			for (Attractor selectedAttractor : md.selection.getDeepSelected(Attractor.class))
			{
				Attractor newAttractor = selectedAttractor.clone();
				// Each copy gets "_template" appended to the source name and its type set to
				// TEMPLATE; the source attractor is left as is.
				newAttractor.setName(String.format(Intl.intl("%s_template"), selectedAttractor.getName()));
				newAttractor.setProperty(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
				newAttractors.add(newAttractor);
			}
		}
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Add Trigger Templates"));
			// The delete entry is recorded before the copies are added, so undo removes them.
			Undo.insertUndoEntry_delete(md, md.attractorTemplates, newAttractors);
			md.attractorTemplates.addAll(newAttractors);
			// The previous selection is recorded before it is replaced with the new templates.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(newAttractors);
			Undo.end(md);
		}
	}
}
