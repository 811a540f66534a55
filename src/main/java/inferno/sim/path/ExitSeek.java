package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.DoorGeom;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * The last point of a path that leaves the model through an exit door. The point is kept on the
 * part of the exit edge that an occupant of the given radius can pass.
 */
public class ExitSeek implements IPathSeek, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public final ANode door;
	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_edgeFilter;

	public ExitSeek(Mesh mesh, ANode door, TriPoint lastPt, double occRadius, Predicate<WingedEdge> edgeFilter) {
		this.door = door;
		d_edgeFilter = edgeFilter;
		WingedEdge edge = lastPt.getEdge();
		TriPoint pt = lastPt;
		if (edge != null) {
			Point3d segPt = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, lastPt.p);
			Mesh.DoorSegmentEndpoint[] seg = mesh.getNearestTraversableDoorSegment(occRadius, door, edge, segPt);
			if (seg != null) {
				// the point on the door, in door T, clamped into the passable segment
				DoorGeom dg = door.getDoorGeom();
				double t = dg.get(segPt, door.getDoorEdges().indexOf(edge)).v2;
				t = Math.max(dg.toDoorT(seg[0].edgeIx, seg[0].t), Math.min(dg.toDoorT(seg[1].edgeIx, seg[1].t), t));
				Pair<Integer, Point3d> p = dg.get(t);
				WingedEdge e = dg.edges.get(p.v1);
				pt = new TriPoint(e == edge ? lastPt.tri : e.t1 != null ? e.t1 : e.t2, p.v2, e);
			}
		}
		d_pt = pt;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}

	@Override
	public Pair<ANode, DoorDir> getTargetDoor() {
		return new Pair<>(door, DoorDir.getExitDir(door));
	}

	@Override
	public String toString() {
		return "ExitSeek[" + door + " " + d_pt + "]";
	}
}
