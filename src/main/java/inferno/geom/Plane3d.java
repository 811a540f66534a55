package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A plane x*px + y*py + z*pz + w = 0, with (x, y, z) its unit normal.
 */
public class Plane3d implements Serializable {
	/**
	 * Plain serial fields only, so every plane serializes with its four numbers.
	 */
	private static final long serialVersionUID = 1L;

	public final double x, y, z, w;

	/**
	 * Values are kept as given; dot is a true distance only when (x, y, z) has unit length.
	 */
	public Plane3d(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/** The plane through p with the given normal (normalized here). */
	public Plane3d(Vector3d normal, Point3d p) {
		double len = normal.length();
		// A zero normal gives the all-zero plane, whose dot is 0 for every point.
		double nx = len == 0 ? 0 : normal.x / len, ny = len == 0 ? 0 : normal.y / len, nz = len == 0 ? 0 : normal.z / len;
		this.x = nx;
		this.y = ny;
		this.z = nz;
		// Chosen so that dot(p) is 0. Example: normal (0, 0, 2) through (0, 0, 3) gives (0, 0, 1)
		// and w = -3.
		this.w = -(nx * p.x + ny * p.y + nz * p.z);
	}

	/** The plane through three points, its normal following the right hand rule. */
	public Plane3d(Point3d p1, Point3d p2, Point3d p3) {
		this(Util.triNormal(p1, p2, p3), p1);
	}

	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}

	/** Signed distance from the plane to p, positive on the side the normal points to. */
	public double dot(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** Distance from the plane to p. */
	public double distance(Point3d p) {
		return Math.abs(dot(p));
	}

	@Override
	public String toString() {
		return "Plane3d[" + x + ", " + y + ", " + z + ", " + w + "]";
	}
}
