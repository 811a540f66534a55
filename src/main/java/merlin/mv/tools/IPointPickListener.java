package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Hears of the points picked in the model view while ModelView.startChoosingPoints() is in force.
 */
public interface IPointPickListener {
	/**
	 * A point was clicked; source is the model object under it, or null when the point lies on the
	 * working floor plane.
	 */
	void pointPicked(IMerlinGeomSrc source, UnitPoint3D p);

	/** Picking ended (the tool was cancelled or left). */
	void stopPicking();

	/** How the cursor snaps while picking; by default to any geometry. */
	default Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
		return new Pair<>(SnapMode.ANY, null);
	}

	/** The cursor moved to a new snap. */
	default void pointSnapped(SnapInfo snap) {
	}

	/** Whether a click on no geometry picks the point on the active floor's working plane. */
	default boolean allowPickFromFloorZ() {
		return false;
	}
}
