package inferno.data2;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/***
 * A multi-element door consists of multiple {@link WingedEdge}s. This stores
 * the overall geometry of such a door as the list of its edges.
 *
 */
public class DoorGeom implements Serializable {
	private static final long serialVersionUID = 1L;

	public final List<WingedEdge> edges;
	/** Convenience array containing each vertex. 1 greater than edges.size(). */
	public final Vertex[] verts;
	/** Cumulative fraction of the door length at each vertex. */
	public final double[] vt;
	/** Total length of the door, including vertical height. */
	public final double length;
	/** Total length of the door, disregarding vertical height. */
	public final double length2d;
	
	public DoorGeom(List<WingedEdge> edges) {
		// An empty list would break edges.get(0) and the division by zero length below.
		assert !edges.isEmpty();
		this.edges = edges;
		verts = new Vertex[edges.size() + 1];
		verts[0] = edges.get(0).v1();
		for (int m = 0; m < edges.size(); m++) {
			verts[m + 1] = edges.get(m).v2();
			// The edges must be chained end to start, each v1 equal to the previous edge's v2.
			assert(verts[m] == edges.get(m).v1());
		}
		double totLen = 0;
		double totLen2d = 0;
		for (WingedEdge e : edges) {
			totLen += e.p1().distance(e.p2());
			totLen2d += Mesh.length2d(e);
		}
		length = totLen;
		length2d = totLen2d;
		// A door of zero total length makes this infinite and vt values NaN.
		double ilen = 1 / length;
		
		this.vt = new double[verts.length];
		vt[0] = 0;
		totLen = 0;
		// The last entry is skipped and set to exactly 1 afterwards so rounding cannot leave it
		// short of 1.
		for (int m = 1; m < verts.length - 1; m++) {
			// The fractions use full 3D vertex distances, matching length, not length2d; for edges
			// of 3 and 1 the vertices get 0, 0.75 and 1.
			totLen += verts[m-1].p.distance(verts[m].p);
			vt[m] = totLen * ilen;
		}
		vt[vt.length - 1] = 1d;
	}
	
	/**
	 * Get the midpoint of the door along the "door parameterization."
	 */
	public Pair<Integer, Point3d> getMidpoint() { return get(0.5); }
	
	/****
	 * Find the nearest point on this door from point {@code p}, measured in XY.
	 *
	 * @return	a Pair of the nearest edge and the nearest point on it.
	 */
	public Pair<WingedEdge, Point3d> getNearestInfoOnDoor(Point3d p) {
		WingedEdge edge = null;
		double et = Double.NaN;
		double nearestDistSq = Double.POSITIVE_INFINITY;
		Point2d p2d = to2d(p);
		for (WingedEdge e:edges) {
			Point2d l1 = to2d(e.base.n1.p);
			Point2d l2 = to2d(e.base.n2.p);
			double neart = Inter2D.nearestTOnLineSeg(p2d, l1, l2);
			Point2d nearPt = Util2D.linePoint(l1, l2, neart);
			double distSq = nearPt.distanceSquared(p2d);
			if (distSq < nearestDistSq) {
				nearestDistSq = distSq;
				et = neart;
				edge = e;
			}
		}
		// The single point is found in XY, but the returned point is taken on the 3D edge at that
		// same fraction.
		return new Pair<>(edge, edge.base.get(et));
		
	}
	/**
	 * Get the distance squared from a 3D point {@code p} to the nearest point
	 * on this door's edges, measured in 3D.
	 *
	 * @param p	the point in space from which the distance should be measured.
	 *
	 * @return	the distance squared of p to this door.
	 */
	public double distSqToProjectedPoint(Point3d p) {
		// Throws if edges is empty, since min() then has no value.
		return edges.stream()
				.mapToDouble(e -> Inter3D.distSqToNearestPtOnLineSeg(e.p1(), e.p2(), p))
				.min().getAsDouble();
	}
	
	private static Point2d to2d(Point3d p) { return new Point2d(p.x, p.y); }
	
	/****
	 * Return the point on this door for continuous param t. Note that the param t
	 * should not be confused with the param t for the edges of a multiedge door.
	 *
	 * @param t T value in door parameterization: 0 for one end of the door, and 1 for the other.
	 *
	 * @return	the index of the edge and the point on this door.
	 */
	public Pair<Integer, Point3d> get(double t) {
		Pair<Integer,Double> et = getEdgeT(t);
		WingedEdge edge = edges.get(et.v1);
		return new Pair<>(et.v1, edge.base.get(et.v2));
	}
	/**
	 * Get the door edge (element) and T on that edge that corresponds to door T {@code t}.
	 *
	 * @param t the T parameter along this door: from 0 for one end, to 1 for the other.
	 *
	 * @return	a Pair with the index of the edge that corresponds to {@code t}, and
	 *  the T on that edge corresponding to {@code t}.
	 */
	public Pair<Integer, Double> getEdgeT(double t) {
		// With one edge the door T and edge T coincide, so no lookup is needed.
		if (edges.size() == 1) return new Pair<>(0, t);
		// A miss gives -(insertion point) - 1, so -ix - 2 is the vertex just before t; it is
		// clamped into 0 to vt.length - 2, so t outside 0 to 1 falls on the first or last edge and
		// gives an edge T outside 0 to 1.
		int ix = Arrays.binarySearch(vt, t);
		if (ix < 0)
			ix = Math.max(0, Math.min(vt.length - 2, (-ix - 2)));
		else
			ix = Math.min(ix, vt.length - 2);
		assert(ix >= 0 && ix < vt.length-1);
		double vt1 = vt[ix];
		double vt2 = vt[ix+1];
		// For vt {0, 0.75, 1} and t = 0.875, edge 1 gets (0.875 - 0.75) / 0.25 = 0.5.
		double et = (t - vt1) / (vt2 - vt1); // fractional location within the edge
		return new Pair<>(ix, et);
	}
	/**
	 * Get the T on this door that corresponds to fraction {@code t} within edge number {@code edgeIx}.
	 */
	public double toDoorT(int edgeIx, double t) {
		double vt1 = vt[edgeIx];
		double vt2 = vt[edgeIx+1];
		return theUtil.lerp(vt1, vt2, t);
	}
	/**
	 * Get the fraction within edge number {@code edgeIx} corresponding to door T {@code t}.
	 */
	public double toEdgeT(int edgeIx, double t) {
		double vt1 = vt[edgeIx];
		double vt2 = vt[edgeIx+1];
		return (t - vt1) / (vt2 - vt1);
	}
	/**
	 * Get the door edge number and door T that corresponds to {@code p}.
	 *
	 * @param p	coordinates of a point somewhere in the world near the door.
	 * @param edgeHint	if the edge of {@code this} on which {@code p} lies is known, supply
	 * its index in {@code edgeHint}. If negative, all edges are scanned
	 * to find the closest one.
	 * 
	 * @return Pair representing the edge number, and the door T of {@code p}.
	 */
	public Pair<Integer, Double> get(Point3d p, int edgeHint) {
		if (edges.size() == 1) {
			WingedEdge e = edges.get(0);
			return new Pair<>(0, Util3D.tOnLineSeg(e.base.n1.p, e.base.n2.p, p));
		}
		// The nearest edge is chosen by 3D distance, and on equal distances the earlier edge is
		// kept.
		if (edgeHint < 0) {
			double nearestDistSq = Double.MAX_VALUE;
			for (int m = 0; m < edges.size(); m++) {
				WingedEdge e = edges.get(m);
				double distSq = Inter3D.distSqToNearestPtOnLineSeg(e.p1(), e.p2(), p);
				if (distSq < nearestDistSq) {
					nearestDistSq = distSq;
					edgeHint = m;
				}
			}
		}
		WingedEdge e = edges.get(edgeHint);
		double et = Util3D.tOnLineSeg(e.base.n1.p, e.base.n2.p, p);
		double vt1 = vt[edgeHint];
		double vt2 = vt[edgeHint+1];
		return new Pair<>(edgeHint, theUtil.lerp(vt1, vt2, et));
	}
}
