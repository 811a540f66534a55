package merlin.mv.tools;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

/**
 * Point listener for picking a height: only points on model geometry count, since a point on the
 * floor plane carries no height of its own.
 */
public abstract class ZPickListener implements IPointPickListener {
	/**
	 * Any geometry under the cursor may be snapped to, with no filter on its type.
	 */
	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
		return new Pair<>(SnapMode.ANY, null);
	}

	/**
	 * Refused because a point on the floor plane has no height of its own to pick.
	 */
	@Override
	public boolean allowPickFromFloorZ() {
		return false;
	}
}
