package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.function.IntToDoubleFunction;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.TriInterpolator3d;

/**
 * A scalar field over a {@link ConnectedMesh}: a value at each vertex, interpolated linearly
 * inside the triangles.
 */
public class ValueFld implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Identifies the field, e.g. for the set of doors it measures distances to. */
	public final int id;
	public final ConnectedMesh mesh;
	/** Interpolation of each triangle of the mesh, by triangle id. */
	public final TriInterpolator3d[] triInfo;
	/** The value at each vertex, by vertex id. */
	public final IntToDoubleFunction vertVals;
	/** The lowest and highest finite vertex values. */
	public final double[] dataBounds;

	public ValueFld(int id, ConnectedMesh mesh, TriInterpolator3d[] triInfo, IntToDoubleFunction vertVals, double[] dataBounds)
	{
		this.id = id;
		this.mesh = mesh;
		this.triInfo = triInfo;
		this.vertVals = vertVals;
		this.dataBounds = dataBounds;
	}

	/** The interpolation of every triangle of the mesh, by triangle id. */
	public static TriInterpolator3d[] calcTriInfo(ConnectedMesh mesh)
	{
		// Indexed by tri.id. Ids must be unique and lie in 0..tris.length-1, or entries throw or
		// overwrite each other.
		TriInterpolator3d[] result = new TriInterpolator3d[mesh.tris.length];
		for (ConnectedMesh.Tri tri : mesh.tris)
			result[tri.id] = new TriInterpolator3d(tri.verts[0].p, tri.verts[1].p, tri.verts[2].p);
		return result;
	}

	/** The value at p, interpolated in the given triangle. */
	public double getValue(ConnectedMesh.Tri tri, Point3d p)
	{
		// Vertex order must match calcTriInfo. vertVals must answer for every vertex id of the
		// mesh.
		return triInfo[tri.id].interpolate(vertVals.applyAsDouble(tri.verts[0].id),
				vertVals.applyAsDouble(tri.verts[1].id), vertVals.applyAsDouble(tri.verts[2].id), p);
	}

	/** The value at the point, or NaN if it is outside the mesh. */
	public double getValue(TriPoint tp)
	{
		ConnectedMesh.Tri tri = mesh.find(tp.p);
		// NaN carries through arithmetic, so callers must test with Double.isNaN.
		return tri == null ? Double.NaN : getValue(tri, tp.p);
	}

	/** Vertex values held in an array. */
	public static class ArrayVals implements IntToDoubleFunction, Serializable
	{
		private static final long serialVersionUID = 1L;

		public final double[] vals;

		public ArrayVals(double[] vals)
		{
			// The array is kept, not copied; later changes to it show in the field.
			this.vals = vals;
		}

		@Override
		public double applyAsDouble(int ix)
		{
			return vals[ix];
		}
	}

	/** The lowest and highest finite values, {0, 0} if there are none. */
	public static double[] calcBounds(double[] vals)
	{
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (double v : vals)
		{
			// NaN and infinite values never widen the bounds.
			if (!Double.isFinite(v)) continue;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		// Example: {3, inf, -1} gives {-1, 3}. An empty array, or one with no finite values, gives
		// {0, 0}.
		return min <= max ? new double[] { min, max } : new double[] { 0, 0 };
	}
}
