package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/**
 * Describes a directional usage of a {@link WingedEdge} which is either in the positive
 * or negative direction from the wedge's {@link WingedEdge#base}. The positive direction
 * (+, {@link WingedEdgeUse#POS}) means this usage goes from n1 to n2, and the opposite
 * for negative (-, {@link WingedEdgeUse#NEG}).
 *
 */
public class WingedEdgeUse implements Serializable {
	static final long serialVersionUID = 1;

	public static final byte POS = 1;
	public static final byte NEG = -1;

	/** Contains the base edge object that this wrapper holds */
	public final WingedEdge wedge;
	/** +1 for direction going in positive wedge direction, -1 for negative */
	public final byte dir;

	public WingedEdgeUse(WingedEdge flap, byte dir) {
		this.wedge = flap;
		this.dir = dir;
	}

	/**
	 * @return the first vertex for this oriented edge
	 */
	public Vertex n1() {
		// Any dir other than 1 is treated as NEG.
		return dir == 1 ? wedge.base.n1 : wedge.base.n2;
	}

	/**
	 * @return the second vertex for this oriented edge
	 */
	public Vertex n2() {
		return dir == 1 ? wedge.base.n2 : wedge.base.n1;
	}

	/**
	 * @return the direction of this edge
	 */
	public Vector3d edgeDir() {
		return dir == 1 ? Util3D.vector(wedge.base.n1.p, wedge.base.n2.p)
				: Util3D.vector(wedge.base.n2.p, wedge.base.n1.p);
	}

	/**
	 * Returns a value indicating which side of this edge the point lies on. Positive
	 * [0, +&infin;] values indicate the point lies on the positive side (left side) of
	 * this edge, and vice versa for negative [-&infin;,0]. The value is the cross product
	 * of the vector from a to b (this flap edge) with the vector from a to the input
	 * point, and is therefore proportional to the distance from the line a-b.
	 * 
	 * @param p a point in 2D
	 * @return the distance from the point to this flap line in the positive -> negative
	 *         winding order
	 */
	public double whichSide(Point3d p, double thresh) {
		double side = wedge.whichSide(p, thresh);
		// Reversing the use flips the sign, so left always means left of the oriented n1 to n2.
		return dir == 1 ? side : -side;
	}

	/**
	 * Caution: has all the same caveats as {@link WingedEdge#whichSide(Vector3d, double)}
	 */
	public double whichSide(Vector3d v, double thresh) {
		double side = wedge.whichSide(v, thresh);
		return dir == 1 ? side : -side;
	}

	public Point3d get(double a) {
		switch (dir) {
			case 1:
				// get the point on that line
				return wedge.get(a);
			default:
				// With NEG, the parameter a is measured from n2 toward n1.
				return Util3D.linesegPoint(wedge.base.n2.p, wedge.base.n1.p, a);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof WingedEdgeUse)) {
			return false;
		}

		WingedEdgeUse eu = (WingedEdgeUse) obj;
		// Equality is by identity of the wedge plus the direction, so the two uses of one wedge
		// are different keys.
		return this.wedge == eu.wedge && eu.dir == this.dir;
	}

	@Override
	public int hashCode() {
		return this.wedge.hashCode() + this.dir;
	}
}
