package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * The body of an agent as seen from the top: where it is, which way it faces and how big it is.
 * Shapes are treated as values: move, orientTo and adjust return shapes for the new placement.
 */
public interface IAgentBodyShape extends Serializable {
	String getName();
	/** Area covered by the shape in the top view. */
	double getProjectedArea();
	/** The reference point of the shape, at its base. */
	Point3d getCenter();
	Vector3d getDir();
	/** A copy placed at pos with its size scaled by sizeFactor. */
	IAgentBodyShape adjust(Point3d pos, double sizeFactor);
	/** Distance in XY from p to the shape, 0 if p is inside. */
	double getNearDist2d(Point3d p);
	AABox getAABox3D();
	/** Corners of the XY bounding box, counterclockwise. */
	Point3d[] getAABox2DVerts();
	boolean contains2d(Point3d p);
	/** Radius of the circle around the center that holds the whole shape. */
	double getEnclosingRadius();
	double getOccRadius();
	/** Radius used to check the shape against the geometry. */
	double getGeomRadius();
	/** Distance from the center to the front of the shape. */
	double getDistToFront();
	double getLength();
	double getWidth();
	double getHeight();
	/** Shortest time in which the shape can turn around. */
	double getMinTurnaroundTime();
	boolean canRotate360(KB world);
	boolean canTravel360();
	int getOccId();
	/** Points from which the agent sees, and at which it can be seen. */
	List<TriPoint> getVisibilityPoints(KB kb, OccAgent agent);
	/** A copy moved by distOffset along the facing direction. */
	IAgentBodyShape moveInDirBy(double distOffset);
	IAgentBodyShape move(Vector3d moveVec);
	IAgentBodyShape orientTo(Vector3d dir);
	boolean getPrefersLateralAvoidance();
	OccProfileSim.IShapeGen toShapeGen();
	/** A key that is equal for shapes of equal size and form, whatever their placement. */
	Object getStaticHash();

	/** A copy moved by dist along dir (dir need not be of unit length). */
	default IAgentBodyShape moveInDirBy(Vector3d dir, double dist) {
		double len = dir.length();
		// A zero-length dir would make the scale NaN, so it and a zero distance both return this
		// unchanged.
		if (len == 0 || dist == 0) return this;
		Vector3d v = new Vector3d(dir);
		// Example: dir (3,4,0), dist 10: length 5, scale 2, move (6,8,0).
		v.scale(dist / len);
		return move(v);
	}

	/** A copy whose center is at p. */
	default IAgentBodyShape moveTo(Point3d p) {
		Vector3d v = new Vector3d();
		// Moves by the offset to p, so z changes to p.z as well.
		v.sub(p, getCenter());
		return move(v);
	}

	/** A copy in place with its size scaled by sizeFactor. */
	default IAgentBodyShape adjust(double sizeFactor) {
		// Keeps the current center, so only the size changes.
		return adjust(getCenter(), sizeFactor);
	}
}
