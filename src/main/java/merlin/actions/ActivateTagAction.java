/*
 * Enabled only while the selection, flattened to Tag objects, reports isExclusive. Running it
 * passes the selected tags to ShowTaggedObjects.getObjsAny and shows the result in a "Tagged
 * Objects" dialog over the active frame. UI_HOOK creates one shared instance when the class loads.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.tag.Tag;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Operation which shows the objects tagged by the selected tags.
 */
public class ActivateTagAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new ActivateTagAction(), "");

	/** Default constructor. */
	public ActivateTagAction() {
		SelectionObserver.add(this, Object.class);
		// Computes the first enabled state now rather than waiting for the first selection change.
		update(null);
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getAppData();
		boolean enabledFlag = md.selection.flatten(Tag.class).isExclusive();

		setEnabled(enabledFlag);
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Set<Tag> tags = md.selection.flatten(Tag.class);
		Set<? extends IMerlinObj> objs = ShowTaggedObjects.getObjsAny(md, tags);

		ShowTaggedObjects.showTaggedObjects(app.getActiveFrame(), Intl.intl("Tagged Objects"), md, objs);
	}
}
