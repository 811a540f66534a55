package merlin.builders;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Collects the points and widths for a new corridor, caches the corridor built from them, and adds
 * it to the model on finish(). Any change to points, width or criteria clears the cache.
 */
public abstract class CorridorBuilder extends MerlinProps {

	public static final Object NAME_CHANGED = "CorrBuilder.NAME_CHANGED";
	public static final Object COMPLETED = "CorrBuilder.COMPLETED";
	public static final Object CANCELLED = "CorrBuilder.CANCELLED";
	public static final Object WIDTH_CHANGED = "CorrBuilder.WIDTH_CHANGED";
	public static final Object DOOR1_WIDTH_CHANGED = "CorrBuilder.DOOR1_WIDTH_CHANGED";
	public static final Object DOOR2_WIDTH_CHANGED = "CorrBuilder.DOOR2_WIDTH_CHANGED";
	public static final Object POINT_SET = "CorrBuilder.POINT_SET";
	public static final Object TERM_CRITERIA_CHANGED = "CorrBuilder.TERM_CRITERIA_CHANGED";
	public static final Object[] VALIDITY_CHANGES = {
			WIDTH_CHANGED,
			POINT_SET,
			TERM_CRITERIA_CHANGED,
	};

	public enum Mode {
		ONE_POINT, TWO_POINT
	}

	protected final MerlinData d_data;
	public final Mode d_mode;

	// Points specified thusfar
	// For one-pt method, takes 2 points
	// For two-pt method, takes 3 points
	private UnitDouble d_width;
	private UnitDouble d_door1Width;
	private UnitDouble d_door2Width;
	private UnitDouble d_maxEdgeAngle;
	private int d_pointIx;
	private Point3d[] d_points;
	private CorridorUtil.ITermCriteria d_termCriteria;

	// Cached corridor
	protected EgressCorridor d_corr = null;

	public CorridorBuilder(MerlinData data, Mode mode, CorridorUtil.ITermCriteria defCriteria) {
		d_data = data;
		d_mode = mode;
		// The default corridor width is 48 inches.
		d_width = new UnitDouble(48.0, NonSI.INCH);
		d_maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE;
		d_door1Width = d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
		d_pointIx = 0;
		d_points = new Point3d[3];
		d_termCriteria = defCriteria;
	}

	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		return new CorridorUtil.SlopedBoundaryGen(0.0);
	}

	protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
		return new EgressCorridor(Intl.intl("Corridor"), room1, room2, geom);
	}

	protected abstract String getActionName();

	protected abstract String generateNextName(MerlinData md);

	public Mode getMode() {
		return d_mode;
	}

	/**
	 * Resulting corridor cached; returns null if no corridor can be found
	 */
	public EgressCorridor build() {
		// The result is cached until markDirty(); a failed search is not cached, so it runs again
		// on the next call.
		if (d_corr == null) {
			CorridorUtil.SearchResult search;
			if (d_mode == Mode.ONE_POINT) {
				search = findOnePoint();
			} else {
				search = findTwoPoint();
			}
			if (search == null) {
				d_corr = null;
			} else {
				d_corr = build(search.geom, search.room1, search.room2);
				d_corr.getDoor1().setWidth(d_door1Width);
				d_corr.getDoor2().setWidth(d_door2Width);
			}
		}
		return d_corr;
	}

	private CorridorUtil.SearchResult findOnePoint() {
		// Check to see if we have 2 points, in which case we can use them
		// as start points for searching
		if (d_points[0] != null && d_points[1] != null) {
			// With two points the corridor is found from them; with only the first point, the
			// width is used instead.
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[1],
					1e-06,
					d_termCriteria,
					getBoundaryGen(), 0);
		} // Just the first point
		else if (d_points[0] != null) {
			return CorridorUtil.findCorr(d_data, d_points[0], d_width,
					1e-06,
					d_termCriteria,
					getBoundaryGen(), 0);
		}
		return null;
	}

	private CorridorUtil.SearchResult findTwoPoint() {
		// Needs at least the first and last points; the middle point is
		// optional, otherwise the width is used
		if (d_points[0] == null || d_points[2] == null) {
			return null;
		}
		// Only results whose boundary has exactly four points are accepted.
		Predicate<CorridorUtil.SearchResult> corrTest = (r) -> r.geom.boundary.length == 4;
		if (d_points[1] == null) {
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[2], d_width, d_maxEdgeAngle.getValue(SI.RADIAN),
					1e-06,
					true, 0, corrTest);
		} else {
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], d_points[2], d_maxEdgeAngle.getValue(SI.RADIAN),
					1e-06,
					true, 0, corrTest);
		}
	}

	private void reset() {
		// One-point mode keeps its points after cancel or finish; only the cached corridor is
		// cleared.
		if (d_mode == Mode.TWO_POINT) {
			d_pointIx = 0;
			Arrays.fill(d_points, null);
		}
		markDirty();
	}

	public int getCurrentStep() {
		return d_pointIx;
	}

	/**
	 * Cancel this builder; resets this builder if the manipulation mode allows
	 */
	public void cancel() {
		reset();
		firePropChanged(CANCELLED);
	}

	private boolean isValidIndex(int ix) {
		// Allows 0..1 in one-point mode and up to 2 in two-point mode.
		return ix >= 0 && d_mode == Mode.ONE_POINT && ix <= 1
				|| d_mode == Mode.TWO_POINT && ix <= 2;
	}

	public Point3d getPoint(int ix) {
		assert isValidIndex(ix);
		return d_points[ix];
	}

	public void setPoint(int ix, Point3d p, boolean commit) {
		if (!lock()) {
			return;
		}
		assert isValidIndex(ix);
		// The point is copied, so later changes to the caller's Point3d do not affect the builder.
		d_points[ix] = p == null ? null : new Point3d(p);
		if (commit) {
			commitLastPoint();
		}
		markDirty();
		firePropChanged(POINT_SET);
		release();
	}

	/**
	 * Tell this builder that commits the last marked point
	 */
	public void commitLastPoint() {
		// Wraps around to 0 after the third point: with 3 slots the steps go 0, 1, 2, 0.
		d_pointIx = (d_pointIx + 1) % d_points.length;
	}

	/**
	 * 'Dirty' this builder; invalidates any existing result corridor so it will
	 * be later rebuilt
	 */
	protected void markDirty() {
		d_corr = null;
	}

	/**
	 * Indicates whether a corridor can be properly built by this builder
	 */
	public boolean isValid() {
		// This runs the full search, or uses the cached result.
		return build() != null;
	}

	// -------------------------------------------------------------------------
	// ---------------------- Construct Properties -----------------------------
	// -------------------------------------------------------------------------

	public UnitDouble getWidth() {
		return d_width;
	}

	public void setWidth(UnitDouble width) {
		if (!lock()) {
			return;
		}
		// pause() holds the door-width changes so they come together with the width change.
		pause();
		d_width = width;
		markDirty();
		firePropChanged(WIDTH_CHANGED);
		release();
		// Adjust doors so they are no wider than the corridor
		if (d_door1Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door1Width.compareTo(d_width.abs()) > 0) {
			setDoor1Width(d_width.abs());
		}
		if (d_door2Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door2Width.compareTo(d_width.abs()) > 0) {
			setDoor2Width(d_width.abs());
		}
		resume();
	}

	public UnitDouble getDoor1Width() {
		return d_door1Width;
	}

	public void setDoor1Width(UnitDouble width) {
		// The DOOR_STAIR_WIDTH instance is compared by identity and never clamped.
		if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
			width = d_width.abs();
		}
		setProperty(CorridorBuilder.class, "d_door1Width", width, true, DOOR1_WIDTH_CHANGED);
	}

	public UnitDouble getDoor2Width() {
		return d_door2Width;
	}

	public void setDoor2Width(UnitDouble width) {
		if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
			width = d_width.abs();
		}
		setProperty(CorridorBuilder.class, "d_door2Width", width, true, DOOR2_WIDTH_CHANGED);
	}

	/**
	 * Sets the named field by reflection. A wrong field name only prints a stack trace, but the
	 * change event still fires.
	 */
	protected  void setProperty(Class<? extends CorridorBuilder> clazz, String fieldName, Object value, boolean dirty, Object changeFlag) {
		if (!lock()) {
			return;
		}
		try {
			Field field = clazz.getDeclaredField(fieldName);
			// The field's previous accessibility is put back after the write.
			boolean acc = field.isAccessible();
			field.setAccessible(true);
			field.set(this, value);
			field.setAccessible(acc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dirty) {
			markDirty();
		}
		firePropChanged(changeFlag);
		release();
	}

	// ----------------------------------------------------------------------------
	// --------------------------Completion-----------------------------------------
	// ----------------------------------------------------------------------------

	/**
	 * Finish this builder, adding the resulting corridor to the given MerlinData
	 * @param e the component on which to perform the action
	 */
	public void finish(java.awt.Component e) {
		final EgressCorridor corr = build();
		if (corr == null) {
			return;
		}
		// The name is taken before the op runs, so it is taken even if the op never commits.
		corr.setName(generateNextName(d_data));
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				try (MerlinData.WriteLock lock = md.lockWrite()) {
					Undo.begin(CorridorBuilder.this.getActionName());
					// Saves the selection so that an undo also restores it.
					Undo.insertUndoEntry_restoreSelection(md);
					NewCompUtil.addEgressComp(md, new IEgressComp[] {corr});
					Undo.end(md);
				}
			}
		};
		UIHook.run(e, "CorridorBuilder.finish", op, UIHook.RETAIN_MODELESS_OPS);
		// Resets the points, then sets the width back to its absolute value before COMPLETED is
		// sent.
		reset();
		resetShifts();
		firePropChanged(COMPLETED);
	}

	protected void resetShifts() {
		// A negative width is turned positive, which can also shrink the door widths.
		setWidth(getWidth().abs());// removes sign
	}

	public CorridorUtil.ITermCriteria getTermCriteria() {
		return d_termCriteria;
	}

	// -------------------------------------------------------------------------
	// ----------------------Termination Criteria-------------------------------
	// -------------------------------------------------------------------------

	public void setTermCriteria(CorridorUtil.ITermCriteria crit) {
		setProperty(CorridorBuilder.class, "d_termCriteria", crit, true, TERM_CRITERIA_CHANGED);
	}

	// -------------------------------------------------------------------------
	// ---------------------------Intermediate Points---------------------------
	// -------------------------------------------------------------------------

	/**
	 * Indicates whether or not this builder has a valid pair of start points from
	 * which to choose the third point
	 */
	public boolean areStartPointsValid3() {
		if (d_points[0] != null && d_points[1] != null) {
			// True only when the two points give at least one usable starting segment.
			return !CorridorUtil.getValidStartingSegs(d_data, d_points[0], d_points[1], 1e-06, 0).isEmpty();
		}
		return false;
	}

	/**
	 * Retrieves the current points from which to choose or pick the third point
	 * that completes the corridor
	 */
	public Point3d[] getStartPoints3() {
		if (d_points[0] != null && d_points[1] != null) {
			return new Point3d[] {
					d_points[0], d_points[1]
			};
		}
		return null;
	}

	/**
	 * Retrieve points that can be used as a hint for the start of the corridor
	 */
	public Point3d[] getStartPoints2() {
		if (d_points[0] == null) {
			return null;
		}
		// Uses the current width, converted to geometry length units, to suggest start points
		// beside the first point.
		return CorridorUtil.getBeginningPointsFromSide(d_data, d_points[0],
				getWidth().getValue(Geometry.LENGTH_UNIT), true, 0);
	}

}
