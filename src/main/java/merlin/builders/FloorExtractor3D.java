package merlin.builders;

import java.awt.Component;

import merlin.actions.UIHook;
import merlin.actions.floorextract.ExtractFloor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Props of the room extraction tool: a point picked on imported geometry, from which the walkable
 * floor around it is extracted as a room, with the limits of the extraction.
 */
public class FloorExtractor3D extends MerlinProps {
	/**
	 * Keys passed to firePropChanged by the setters and by extractFloor. GAP_TOLERANCE is used the
	 * same way despite its name.
	 */
	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";
	public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";
	public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
	public static final Object GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";
	public static final Object COMPLETED = "FloorExtractor3D.COMPLETED";

	private UnitPoint3D d_pickPoint;
	private ImportedGeom d_pickGeom;
	/**
	 * Defaults: 85 degree slope, 1.8 m head height and no gap tolerance.
	 */
	private UnitDouble d_maxSlope = new UnitDouble(85.0, NonSI.DEGREE_ANGLE);
	private UnitDouble d_maxHeadHeight = new UnitDouble(1.8, SI.METER);
	private UnitDouble d_gapTolerance = new UnitDouble(0.0, SI.METER);

	public UnitPoint3D getPickPoint() {
		return d_pickPoint;
	}

	/** The picked point and the imported geometry under it (null when none). */
	public void setPickPoint(UnitPoint3D point, ImportedGeom geom) {
		d_pickPoint = point;
		d_pickGeom = geom;
		firePropChanged(PICK_POINT_CHANGED);
	}

	public UnitDouble getMaxSlope() {
		return d_maxSlope;
	}

	/**
	 * The value is stored as given; these setters check neither range nor null.
	 */
	public void setMaxSlope(UnitDouble slope) {
		d_maxSlope = slope;
		firePropChanged(SLOPE_CHANGED);
	}

	public UnitDouble getMaxHeadHeight() {
		return d_maxHeadHeight;
	}

	public void setMaxHeadHeight(UnitDouble height) {
		d_maxHeadHeight = height;
		firePropChanged(HEAD_HEIGHT_CHANGED);
	}

	public UnitDouble getGapTolerance() {
		return d_gapTolerance;
	}

	public void setGapTolerance(UnitDouble tol) {
		d_gapTolerance = tol;
		firePropChanged(GAP_TOLERANCE);
	}

	public boolean canExtractFloor() {
		// Both the point and the geometry under it are needed to build the op.
		return d_pickPoint != null && d_pickGeom != null;
	}

	/** Extracts the room under the picked point, as an undoable op. */
	public void extractFloor(Component c) {
		if (!canExtractFloor())
			return;
		// Values go to the op as plain doubles, in the model's length unit and in radians; e.g. 85
		// degrees is about 1.484 rad.
		ExtractFloor3D op = new ExtractFloor3D(d_pickGeom, d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
			d_maxSlope.getValue(SI.RADIAN), d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT),
			d_gapTolerance.getValue(Geometry.LENGTH_UNIT));
		UIHook.run(c, "FloorExtractor3D.extractFloor", op, UIHook.RETAIN_MODELESS_OPS);
		// Fired after UIHook.run returns.
		firePropChanged(COMPLETED);
	}
}
