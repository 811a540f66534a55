package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** makes visible those objects which are currently selected 
 * and hides all other objects
 * (but does not change existing hidden status of individual components). */
public class FilterVisible extends AVisibilityAction 
{
	/** singleton instance for adding to the UI. */
	public static final UIHook UI_HOOK = new UIHook(
		new FilterVisible(),
		Intl.intl("Filter"));
	
	@Override public void run(MerlinApp app, MerlinData md)
	{
		filter(app, md, getSelectedObjs(md));
	}

	/** makes visible those objects which are currently selected 
	 * and hides all other objects.
	 * Does not change the hidden status of individual components and descendents.
	 * Adds an undo entry.
	 * @param app not used (ignored)
	 * @param md the MerlinData 
	 * @param toShow the objects to make visible. */
	public static void filter(MerlinApp app, MerlinData md, Collection<?> toShow)
	{
		// Showing and hiding happen within one write lock and one undo step, so a single undo
		// restores the previous visibility.
		try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Filter"));
            
            // Every object is passed as a candidate to hide, and the objects to show are then made
            // visible, so anything not shown ends up hidden.
            Collection<?> toHide = getAllObjects(md);
            Visibility.setVisibility(md, toShow, toHide, true);
            	
            Undo.end(md);
        }
	}
}
