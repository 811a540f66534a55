package merlin.util;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.builders.OccSourceBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.gui.NewOccSourcePanel.NewOccSourcePanelOptions;

/**
 * Properties of the occupant source tool: a source is drawn as a rectangle, or attached to a
 * picked door or room.
 */
public class OccSourceProps extends RectBuilder {

	/** Change sent when a door or room was picked. */
	public static final Object COMP_SET = "OccSourceProps.COMP_SET";
	/** Change sent when the way of making a source changed. */
	public static final Object STATE_CHANGED = "OccSourceProps.STATE_CHANGED";

	/** How the next source is made. */
	public NewOccSourcePanelOptions state = NewOccSourcePanelOptions.FROM_RECTANGLE;
	/** The last picked door or room. */
	public IEgressComp component;

	public OccSourceProps(MerlinData md, WorkingPlane workingPlane, OccSourceBuilder builder) {
		super(md, workingPlane, builder);
	}

	public void setState(NewOccSourcePanelOptions state) {
		// Setting the state it already has sends no change.
		if (this.state == state)
			return;
		this.state = state;
		firePropChanged(STATE_CHANGED);
	}

	/** Attaches a new occupant source to the picked door or room. */
	public void setComp(IEgressComp comp) {
		// The component is kept even when null, and COMP_SET is sent in both cases.
		component = comp;
		if (comp != null) {
			MerlinData md = getModel();
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// The source object is created under the write lock, before the undo step is
				// opened.
				OccSourceObj obj = OccSourceBuilder.createOccSourceObj(md, null, comp, md.occSourceNameGen);
				Undo.begin(Intl.intl("New Occupants Source"));
				try {
					// The new source is appended, so its index is the current member count.
					AddObject.add(md, md.occSources, md.occSources.getMembers().size(), obj);
				} finally {
					// The undo step is closed even when adding throws.
					Undo.end(md);
					// The name generator moves on even when adding throws, since this runs in the
					// finally block.
					md.occSourceNameGen.nextName();
				}
			}
		}
		firePropChanged(COMP_SET);
	}
}
