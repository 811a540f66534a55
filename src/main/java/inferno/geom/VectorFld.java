package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * A direction field over a {@link ConnectedMesh}: one vector for each triangle.
 */
public class VectorFld implements IValueField<Vector3d>, Serializable
{
	private static final long serialVersionUID = 1L;

	public final ConnectedMesh mesh;
	/** The vector of each triangle, by triangle id. */
	public final Vector3d[] triVecs;

	public VectorFld(ConnectedMesh mesh, Vector3d[] triVecs)
	{
		this.mesh = mesh;
		this.triVecs = triVecs;
	}

	/** The vector at the point (a copy), or a zero vector outside the mesh. */
	@Override
	public Vector3d getValue(TriPoint tp)
	{
		ConnectedMesh.Tri tri = mesh.find(tp.p);
		// A copy, so callers may change it. A triangle with no vector reads as zero.
		return tri == null || triVecs[tri.id] == null ? new Vector3d() : new Vector3d(triVecs[tri.id]);
	}

	public Vector3d getValue(ConnectedMesh.Tri tri)
	{
		// Unlike getValue(TriPoint), tri must be in the mesh and its vector set.
		return new Vector3d(triVecs[tri.id]);
	}
}
