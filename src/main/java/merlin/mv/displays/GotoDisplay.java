package merlin.mv.displays;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;

/**
 * Display of a goto-waypoint action: the waypoint's marker, labelled with the waypoint's number
 * among the waypoints of its behavior, so the route of the behavior can be followed.
 */
public class GotoDisplay extends GeomDispMgr.Display {
	private static final long serialVersionUID = 1L;

	private final GotoWaypoint d_waypoint;
	private final TextRenderer d_textRenderer;
	private String d_label = "";

	public GotoDisplay(INativeDisplayProps dispProps, GotoWaypoint waypoint, TextRenderer textRenderer) {
		super(dispProps, waypoint);
		d_waypoint = waypoint;
		d_textRenderer = textRenderer;
		// The label is computed now and on each update, so it changes only when update is called.
		d_label = computeLabel();
	}

	public TextRenderer getTextRenderer() {
		return d_textRenderer;
	}

	/** The waypoint's number in its behavior (1 for the first), or "" outside a behavior. */
	public String getLabel() {
		return d_label;
	}

	@Override
	public void update() {
		d_label = computeLabel();
		super.update();
	}

	private String computeLabel() {
		MerlinApp app = MerlinApp.getApp();
		// Without a running app there is no hierarchy, and the label stays empty.
		Object parent = app == null ? null : MerlinApp.getAppData().hierarchy.getParent(d_waypoint);
		if (!(parent instanceof Behavior))
			return "";
		// Only the behavior's waypoint members are counted, so other actions do not shift the
		// numbers.
		List<GotoWaypoint> waypoints = new ArrayList<>(((Behavior)parent).getMembers(GotoWaypoint.class));
		int ix = waypoints.indexOf(d_waypoint);
		// The label is 1-based, so the first waypoint is "1". A waypoint not found among the
		// members gets "".
		return ix < 0 ? "" : Integer.toString(ix + 1);
	}
}
