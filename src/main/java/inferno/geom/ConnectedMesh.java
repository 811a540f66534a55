/*
 * Triangulated surface with vertex, edge and triangle adjacency, used to find the triangle under a
 * point and to trace a straight move across triangles until it reaches its destination or the mesh
 * boundary. The constructor and readObject build an R-tree of triangle boxes, and the model bounds
 * are taken from it. find queries that tree, while getCrossedEdges walks from triangle to triangle
 * through Tri.adj. Each crossed edge becomes an EdgeCrossing linked to the one before it, and the
 * newest crossing, after finalizeCrossings, is returned. Containment and side tests use only x and
 * y.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class ConnectedMesh implements Serializable
{
	static final long serialVersionUID = 1;

	public final Vertex[] verts;
	public final Tri[] tris;
	public final Edge[] edges;
	/**
	 * Never serialized; set in the constructor and readObject before any query, the bounds after
	 * the tree they come from.
	 */
	private transient AABox modelBounds;
	private transient RTree<Tri> triSearch;
	
	public ConnectedMesh(Vertex[] verts, Edge[] edges, Tri[] tris) {
		this.verts = verts;
		this.edges = edges;
		this.tris = tris;
		triSearch = calcTriSearch(tris);
		modelBounds = triSearch.getBoundingBox();
	}

	// ==========================================================================
	// Serialization
	// ==========================================================================
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Triangle links are transient, so they follow the arrays here, vertices then edges;
		// readObject must read them back in this same order.
		out.defaultWriteObject();
		for(Vertex vert: verts) {
			vert.writeAdjacency(out);
		}
		for(Edge edge: edges) {
			edge.writeAdjacency(out);
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		for(Vertex vert: verts) {
			vert.readAdjacency(ois);
		}
		for(Edge edge: edges) {
			edge.readAdjacency(ois);
		}
		triSearch = calcTriSearch(tris);
		modelBounds = triSearch.getBoundingBox();
	}
	
	private RTree<Tri> calcTriSearch(Tri[] tris)
	{
		RTree<Tri> result = new RTree<>();
		// Each triangle is indexed by the box of its three corners, so a query returns box
		// overlaps, not only true containers.
		for(  int i = 0; i != tris.length; ++i ) {
			Tri ctri = tris[i];
			AABox bounds = new AABox( new Point3d[] {
				ctri.verts[0].p, ctri.verts[1].p, ctri.verts[2].p
			});
			result.insert(bounds, ctri);
		}
		
		return result;
	}
	
	// ==========================================================================
	// Query API
	// ==========================================================================
	public Tri find(Point3d p)
	{
		// Only triangles whose box meets a 1e-6 sphere around p are tested. A candidate must lie
		// within 1e-6 of its plane and pass the containment test, and the smallest plane distance
		// wins, a later candidate taking a tie. Null when none qualifies.
		double nearestDist[] = {1.0e-6};
		Tri nearestTri[] = {null};
		triSearch.find( (ITest) new BoundingSphere(p, 1.0e-6), (Tri tri, Containment ctmt) -> {
			double dist = tri.plane.distance(p);
			if(     dist <= nearestDist[0] &&
					Inter3D.classifyConvexPolyPoint(1.0e-6, p, new Point3d[] { tri.verts[0].p, tri.verts[1].p, tri.verts[2].p}).positive
			) {
				nearestTri[0] = tri;
				nearestDist[0] = dist;
			}
		});
		return nearestTri[0];
	}
	
	/**
	 * Regarding 3D position and 2D projected position: the returned {@code EdgeCrossing}s always
	 * have 3D {@code destPt} which is an approximation. Do not rely on them exactly representing the real
	 * target position in 3D.
	 * 
	 * @param source The starting position of the line segment test.
	 * @param dir The direction of the line segment, scale set appropriately
	 */
	public EdgeCrossing getCrossedEdges(Tri tri, Point3d source, Vector3d dir, double maxT) throws CrossedEdgesException
	{
		// An unbounded request is cut to 1.5 times the box diagonal, so dest lies outside the
		// model: a diagonal of 10 and a dir of length 2 give maxT = 15 / 2 = 7.5.
		if( maxT == Double.MAX_VALUE ) {
			double extent = modelBounds.getMin().distance(modelBounds.getMax()) * 1.5;
			maxT = extent / dir.length();
		}
		Point3d dest = Util3D.linePoint(source, dir, maxT);
		if(tri.containsExact(dest)) {
			return null;
		}

		double st[] = new double[2];
		Set<Tri> traversedTris = new IdentityHashSet();
		// Used as a stack through push and pop, so the search is depth-first.
		Deque<EdgeCrossNode> open = new ArrayDeque<>();
		open.add(new EdgeCrossNode(tri, null));

		while( ! open.isEmpty() ) {
			EdgeCrossNode node = open.pop();
			tri = node.tri;
			if( ! traversedTris.add(tri) ) {
				continue;
			}
			
			for( int i = 0; i < 3; ++i ) {
				Tri adjTri = tri.adj(i);
				// Edges back into an expanded triangle are skipped; boundary edges have a null
				// neighbour and are always tested.
				if( adjTri != null && traversedTris.contains(adjTri) ) {
					continue;
				}
					
				Edge eu = tri.edges[i];
				Util.CopLineLine isectTest;
				if( node.crossing == null ) {
					// First tri, isect test requires Precise code
					isectTest = Util.copLineSegLineSegExact(source, dest, eu.n1.p, eu.n2.p, st);
				} else {
					isectTest = Util.copLineLineSegExact(source, dest, eu.n1.p, eu.n2.p, st);
				}
	
				if( isectTest == Util.CopLineLine.INTERSECT ) {
					// st[0] is the fraction from source to dest, so scaling by maxT gives time
					// along dir, clamped at 0; st[1] is the fraction from n1 to n2.
					double dirCrossT = st[0] * maxT;
					if( dirCrossT < 0 ) {
						dirCrossT = 0;
					}
					double edgeCrossT = st[1];
					Point3d crossLoc = Util3D.linesegPoint(eu.n1.p, eu.n2.p, edgeCrossT);
					boolean boundary = isBoundaryHit(eu, adjTri, source, dir, dirCrossT);
					// An intersected edge with no neighbour that isBoundaryHit rejects yields no
					// crossing.
					if( boundary || adjTri != null ) {
						EdgeCrossing.Type ctype;
						if( boundary ) {
							ctype = EdgeCrossing.Type.BOUNDARY;
						} else {
							ctype = EdgeCrossing.Type.CROSS;
						}
						Tri crossedTri = adjTri == null ? tri : adjTri;
						EdgeCrossing crossing = new EdgeCrossing(
							node.crossing, eu, crossLoc, crossedTri, dest, new Vector3d(dir), dirCrossT, ctype
						);
						
						// A CROSS always has a non-null adjTri here; a BOUNDARY stops at the
						// short-circuit.
						if(ctype.terminal || adjTri.containsExact(dest)) {
							crossing.finalizeCrossings();
							return crossing;
						}

						if(node.crossing == null && st[0] == 0.0) {
							// If edge crossing time is 0 then we must test that we are coming from the interior
							Point3d l1 = eu.n1.p;
							Point3d l2 = eu.n2.p;
							// Skips this edge when dest lies on the triangle's own side of it,
							// since a move starting on the edge toward the interior does not leave
							// through it.
							double orient = PreciseGeom.orient2d(l1.x, l1.y, l2.x, l2.y, dest.x, dest.y);
							boolean eorient = tri.getEdgeOrient(i);
							if(     (eorient  && orient > 0) ||
									(! eorient && orient < 0) ) {
								continue;
							}
						}
						
						EdgeCrossNode newNode = new EdgeCrossNode(adjTri, crossing);
						open.push(newNode);
						
					}
				} else if( isectTest == Util.CopLineLine.COLINEAR ) {
					// A move along an edge also marks the neighbour, so it is never entered.
					traversedTris.add(adjTri);
				}
			}
		}
		
		throw new CrossedEdgesException();
	}
	
	/**
	 * At time zero on a boundary edge, the sign of dir against the edge picks the triangle on the
	 * side the move heads to, and the hit counts only if that side is empty, so starting on the
	 * outer edge and moving inward is not a hit.
	 */
	private static boolean isBoundaryHit(Edge edge, Tri enterTri, Point3d p, Vector3d dir, double edgeEnterT)
	{
		if( theUtil.lt0(edgeEnterT, 1.0e-6) ) {
			/*
			 * We are inside this triangle, so we cannot be leaving via this edge.
			 * This case happens when the start point is on the edge.
			 */
			return false;
		}
		
		boolean boundary = edge.isBoundary();
		if( boundary && theUtil.eq0(edgeEnterT, 1e-6) ) {
			double side = edge.whichSide(dir, 1.0e-9);
			if( side != 0 ) {
				enterTri = edge.getTri(side);
				return enterTri == null;
			}
		}

		return boundary;
	}
	
	private static class EdgeCrossNode
	{
		public final Tri tri;
		public final ConnectedMesh.EdgeCrossing crossing;

		public EdgeCrossNode(Tri tri, ConnectedMesh.EdgeCrossing crossing) {
			this.tri = tri;
			this.crossing = crossing;
		}
	}
	
	
	
	// ==========================================================================
	// Inner classes
	// ==========================================================================
	/**
	 * Linked chain of edge crossings.
	 * 
	 * Do not rely on the 3D destination point being accurate.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing>
	{
		/**
		 * Previous crossing in time, null for the first; the chain runs newest to oldest.
		 */
		public EdgeCrossing parent;
		
		public final Edge edge;
		public final Tri enterTri;
		public final Point3d enterLoc;
		public final Vector3d tangentVel;
		public final Point3d destPt;
		/**
		 * Time along the original dir, not a length; compareTo orders by it.
		 */
		public final double t;
		public final Type type;
		
		public static enum Type
		{
			BOUNDARY(true),
			CROSS(false);
			
			public final boolean terminal;

			Type(boolean terminal) {
				this.terminal = terminal;
			}
		}
		
		public EdgeCrossing(EdgeCrossing parent, Edge edge, Point3d loc, Tri dstTri, Point3d dstPt, Vector3d tangentVel, double t, Type type) {
			this.parent = parent;
			this.enterTri = dstTri;
			this.enterLoc = loc;
			this.destPt = dstPt;
			this.edge = edge;
			this.t = t;
			this.tangentVel = tangentVel;
			this.type = type;
		}
		
		@Override
		public int compareTo(EdgeCrossing o) {
			return Double.compare(t, o.t);
		}
		
		/**
		 * Position at time {@code t}, moving from the entry location along the tangent velocity.
		 */
		public Point3d traverseInTriangle(double t) {
			// tangentVel is a copy of dir until finalizeCrossings replaces it.
			return Util3D.linePoint(enterLoc, tangentVel, t - this.t);
		}
		
		public static EdgeCrossing find(TriPoint start, Vector3d startDir, EdgeCrossing lastCrossing, double t) {
			EdgeCrossing crossing = lastCrossing;
			// Walks back to the newest crossing reached at or before t; null when t precedes the
			// first. start and startDir are not used.
			while(crossing != null && t < crossing.t) {
				crossing = crossing.parent;
			}
			return crossing;
		}
		
		public List<EdgeCrossing> flatten() {
			Deque<EdgeCrossing> queue = new ArrayDeque<>();
			EdgeCrossing currcross = this;
			while(currcross != null) {
				queue.addFirst(currcross);
				currcross = currcross.parent;
			}
			return new ArrayList<>(queue);
		}

		public void finalizeCrossings()
		{
			EdgeCrossing crossing = this;
			// The head keeps the move direction, made to lie in its triangle's plane by a Z
			// projection, as is destPt in place.
			Util.projectAlongZ(crossing.destPt, crossing.destPt, crossing.enterTri.plane);
			Util.projectAlongZEq( crossing.enterTri.plane, crossing.tangentVel);
			
			EdgeCrossing nextCrossing = crossing;
			crossing = crossing.parent;

			while(crossing != null)
			{
				// Each earlier crossing gets the velocity that carries it to the next entry point:
				// entry (0,0,0) at t 1 and next entry (2,0,1) at t 3 give (1,0,0.5). Gaps under
				// 1e-6 get zero velocity instead of a near-zero division.
				double tdiff = nextCrossing.t - crossing.t;
				if( theUtil.gt0(tdiff, 1e-6) ) {
					crossing.tangentVel.sub(nextCrossing.enterLoc, crossing.enterLoc);
					crossing.tangentVel.scale(1.0 / tdiff);
				} else {
					crossing.tangentVel.set(0,0,0);
				}
				
				nextCrossing = crossing;
				crossing = crossing.parent;
			}
		}
	}

	public static class Vertex implements Serializable
	{
		static final long serialVersionUID = 1;
		
		public final int id;
		public final Point3d p;
		
		public transient Tri tris[];

		public Vertex(int id, Point3d p) {
			this.id = id;
			this.p = p;
		}
		
		@Override
		public String toString() {
			return p.toString();
		}

		public void writeAdjacency(ObjectOutputStream out) throws IOException
		{
			out.writeObject(tris);
		}
		
		public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{
			tris = (Tri[]) ois.readObject();
		}
	}
	
	public static class Tri implements Serializable
	{
		static final long serialVersionUID = 1;
		
		public final int id;
		public final Vertex verts[];
		public final Plane3d plane;

		public final Edge edges[];
		
		public Tri(int id, Vertex[] verts, Edge edges[]) {
			this.id = id;
			this.verts = verts;
			this.edges = edges;
			this.plane = new Plane3d(verts[0].p, verts[1].p, verts[2].p);
		}

		public boolean containsExact(Point3d p)
		{
			Point3d t1 = verts[0].p;
			Point3d t2 = verts[1].p;
			Point3d t3 = verts[2].p;
			// Exact xy test counting edges and corners as inside; it assumes counter-clockwise
			// corners, for which every orient2d is non-negative.
			return  PreciseGeom.orient2d(t1.x, t1.y, t2.x, t2.y, p.x, p.y) >= 0 &&
					PreciseGeom.orient2d(t2.x, t2.y, t3.x, t3.y, p.x, p.y) >= 0 &&
					PreciseGeom.orient2d(t3.x, t3.y, t1.x, t1.y, p.x, p.y) >= 0;
		}
		
		public Tri adj(int ix) {
			return edges[ix].getAdjTri(this);
		}

		public boolean getEdgeOrient(int ix) {
			Edge e = edges[ix];
			// True when edge ix starts at corner ix, running with the triangle's corner order.
			return e.n1 == verts[ix];
		}
	}
	
	public static class Edge implements Serializable
	{
		static final long serialVersionUID = 1;
		
		public final int id;
		public Vertex n1, n2;
		/**
		 * Null on one side means the edge is on the mesh boundary.
		 */
		public transient Tri t1, t2;

		public Edge(int id, Vertex v1, Vertex v2) {
			this.id = id;
			this.n1 = v1; this.n2 = v2;
		}
		
		public void writeAdjacency(ObjectOutputStream out) throws IOException
		{
			out.writeObject(t1);
			out.writeObject(t2);
		}
		
		public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{
			t1 = (Tri) ois.readObject();
			t2 = (Tri) ois.readObject();
		}
		
		public Tri getAdjTri(Tri tri) {
			// A tri that is neither neighbour gets t1.
			return tri == t1 ? t2 : t1;
		}

		public double whichSide(Vector3d dir, double tol)
		{
			// Sign tells which side of n1 to n2 dir points to; near-parallel moves within tol give
			// 0, and getTri maps 0 to t1.
			double cross = Util2D.cross(n2.p.x - n1.p.x, n2.p.y - n1.p.y, dir.x, dir.y);
			return theUtil.eq0(cross, tol) ? 0 : cross;
		}

		public Tri getTri(double side) {
			return side >= 0.0 ? t1 : t2;
		}

		public boolean isBoundary() {
			return t1 == null || t2 == null;
		}
	}
	
	public static class CrossedEdgesException
	extends Exception
	{
		private static final long serialVersionUID = -6392981793385238755L;

		public CrossedEdgesException() {
			super();
		}
		
		@Override
		public String getLocalizedMessage() {
			return "Could not finish edge crossing";
		}
	}
}
