package inferno.data2;

import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.Param;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class MeshBuilder{
	private final List<Vertex> d_verts;
	private final Map<Point2f,Integer> d_uvs = new LinkedHashMap<>();
	private final Map<MEdge,EdgeData> d_edgeData = new LinkedHashMap<>();
	private final Set<MEdge> d_reverseEdges = new HashSet<>();
	private final Map<MEdge,Edge> d_edges = new HashMap<>();
	private final SortedMap<MTri,TriInfo> d_triInfo = new TreeMap<>();
	private List<Tri> d_tris;
	private final Map<WEdgeKey,WingedEdge> d_wingedEdges = new LinkedHashMap<>();
	private final Map<Integer,List<Tri>> d_vertTriAdj = new LinkedHashMap<>();
	private final Map<MEdge,List<Tri>> d_edgeTriAdj = new LinkedHashMap<>();
	
	private final EdgeData d_internalED = new EdgeData(null,0);
	private final EdgeData d_boundaryED = new EdgeData(null,4);
	
	/**
	 * Orders points by x, then y, then z, using Double.compare, so -0.0 sorts before 0.0 and NaN
	 * sorts after every number. MEdge and MTri build their canonical vertex order on this
	 * ordering.
	 */
	private static int compare(Point3d p1, Point3d p2){
		int comp = Double.compare(p1.x,p2.x);
		if(comp != 0){
			return comp;
		}
		comp = Double.compare(p1.y,p2.y);
		if(comp != 0){
			return comp;
		}
		return Double.compare(p1.z,p2.z);
	}
	private static int compare(int i1, int i2, List<Vertex> verts){
		return compare(verts.get(i1).p,verts.get(i2).p);
	}
	
	//<editor-fold defaultstate="collapsed" desc="class TriInfo">
	private static class TriInfo{
		public final ANode node;
		public final Tri.Terrain terrain;
		
		public TriInfo(ANode node, Tri.Terrain terrain){
			this.node = node;
			this.terrain = terrain;
		}
	}
	//</editor-fold>
	
	public static interface MObj{}
	
	//<editor-fold defaultstate="collapsed" desc="class MEdge">
	public static class MEdge implements MObj{
		public final int i1, i2;

		/**
		 * Creates a new MEdge where i1 is lexicographically less than or equal
		 * to i2.
		 * @param verts
		 * @param i1
		 * @param i2
		 */
		public MEdge(List<Vertex> verts, int i1, int i2){
			// The vertex with the lesser point comes first, so (a,b) and (b,a) give the same
			// fields. If two vertices have equal points, the comparison is 0 and the arguments are
			// stored swapped.
			int comp = compare(i1,i2,verts);
			if(comp < 0){
				this.i1 = i1;
				this.i2 = i2;
			}else{
				this.i1 = i2;
				this.i2 = i1;
			}
		}
		/**
		 * Skips the canonical ordering. Only reverse() uses this constructor, so i1 can end up
		 * greater than i2.
		 */
		private MEdge(int i1, int i2){
			this.i1 = i1;
			this.i2 = i2;
		}
		public MEdge reverse(){
			return new MEdge(i2,i1);
		}
		@Override
		public boolean equals(Object obj){
			if(obj == this){
				return true;
			}
			if(obj == null){
				return false;
			}
			if(obj.getClass() != this.getClass()){
				return false;
			}
			final MEdge edge = (MEdge) obj;
			// Equality ignores direction, so a reversed edge is equal to its forward edge. This
			// lets d_reverseEdges.contains() find an edge whichever way it is stored.
			return (this.i1 == edge.i1 && this.i2 == edge.i2) ||
					(this.i1 == edge.i2 && this.i2 == edge.i1);
		}
		@Override
		public int hashCode(){
			// A sum is symmetric in i1 and i2, so an edge and its reverse get the same hash, as
			// equals requires.
			return i1 + i2;
		}
	}
	//</editor-fold>
	
	private static void rotate(int[] v, int count){
		// MTri passes a null uv array when no UVs were given, so this check must stay.
		if(v == null){
			return;
		}
	    if(count == 0){
			return;
		}
		theUtil.rotate(v,count);
	}
	//<editor-fold defaultstate="collapsed" desc="class MTri">
	public static class MTri implements Comparable<MTri>,MObj{
		private final List<Vertex> d_verts;
		public final int[] v;
		public final int[] uv;

		public MTri(List<Vertex> verts, int i1, int i2, int i3, int[] uvs){
			d_verts = verts;
			this.v = new int[]{i1,i2,i3};
			this.uv = uvs;
			// Picks the lexicographically smallest vertex. The rotation below puts it first and
			// keeps the winding. Example: input (5,2,7) with vertex 2 smallest gives rcount -1 and
			// v = {2,7,5}.
			int min = compare(i1,i2,verts) <= 0 ? i1 : i2;
			if(compare(i3,min,verts) < 0){
				min = i3;
			}
			int rcount;
			if(min == i1){
				rcount = 0;
			}else if(min == i2){
				rcount = -1;
			}else{
				rcount = -2;
			}
			rotate(v,rcount);
			// The UV indices are rotated by the same amount so each one stays paired with its
			// vertex.
			rotate(uv,rcount);
		}

		@Override
		public boolean equals(Object obj){
			if(obj == this){
				return true;
			}
			if(obj == null){
				return false;
			}
			if(obj.getClass() != this.getClass()){
				return false;
			}
			final MTri tri = (MTri)obj;
			// Only the rotated vertex indices are compared, so the same vertices with opposite
			// winding are a different MTri. UVs are ignored, so a duplicate with different UVs
			// still counts as equal.
			return true
					&& this.v[0] == tri.v[0]
					&& this.v[1] == tri.v[1]
					&& this.v[2] == tri.v[2]
			;
		}
		@Override
		public int hashCode(){
			return Arrays.hashCode(v);
		}
		@Override
		public int compareTo(MTri o){
			// This shortcut keeps compareTo consistent with equals when two distinct vertex
			// indices have identical points.
			if(equals(o)){
				return 0;
			}
			// Orders by the points of the vertices, not by their indices. The TreeMap iteration
			// order of d_triInfo, and with it every Tri id, depends on this ordering.
			int comp = compare(v[0],o.v[0],d_verts);
			if(comp != 0){
				return comp;
			}
			comp = compare(v[1],o.v[1],d_verts);
			if(comp != 0){
				return comp;
			}
			return compare(v[2],o.v[2],d_verts);
		}
	}
	//</editor-fold>
	
	private static class WEdgeKey{
		public final WingedEdge wedge;
		
		public WEdgeKey(WingedEdge wedge){
			this.wedge = wedge;
		}
		@Override
		public boolean equals(Object obj){
			if(obj == this){
				return true;
			}
			// Two winged edges match when they share the same Edge instance, equal data, and the
			// same pair of triangles in either order. getWingedEdge relies on this to merge the
			// two sides of an edge into one.
			if(obj instanceof WEdgeKey){
				WEdgeKey edge = (WEdgeKey)obj;
				return (true
						&& wedge.base == edge.wedge.base
						&& wedge.data.equals(edge.wedge.data)
						&& (
							(wedge.t1 == edge.wedge.t1 && wedge.t2 == edge.wedge.t2) ||
							(wedge.t1 == edge.wedge.t2 && wedge.t2 == edge.wedge.t1)
						)
				);
			}else{
				return false;
			}
		}
		@Override
		public int hashCode(){
			// Every term is symmetric in t1 and t2, matching the unordered triangle comparison in
			// equals.
			return wedge.base.hashCode() + wedge.data.hashCode() + theUtil.hashCode(wedge.t1) + theUtil.hashCode(wedge.t2);
		}
	}
	
	public MeshBuilder(List<Point3d> points){
		d_verts = new ArrayList<>(points.size());
		for(Point3d p : points){
			// Each vertex takes its list position as its index, so the indices line up with the
			// original points.
			d_verts.add(new Vertex(d_verts.size(),p));
		}
	}
	
	public MEdge addBoundaryEdge(int i1, int i2){
		return addSpecialEdge(d_boundaryED,i1,i2);
	}
	
	public MEdge addDoorEdge(ANode doorNode, int i1, int i2){
		EdgeData data = new EdgeData(doorNode,1);
		return addSpecialEdge(data,i1,i2);
	}
	
	public MEdge addExitDoorEdge(ANode doorNode, int i1, int i2){
		EdgeData data = new EdgeData(doorNode,3);
		return addSpecialEdge(data,i1,i2);
	}
	
	/**
	 * An invalid or degenerate index pair gives null, and nothing is recorded. If the same edge is
	 * added again, its earlier data is overwritten.
	 */
	private MEdge addSpecialEdge(EdgeData data, int i1, int i2){
		if(i1 < 0 || i1 >= d_verts.size() || i2 < 0 || i2 >= d_verts.size() || i1 == i2){
			return null;
		}
		MEdge me = new MEdge(d_verts,i1,i2);
		d_edgeData.put(me,data);
		return me;
	}
	
	public EdgeData getEdgeData(MEdge medge){
		return d_edgeData.get(medge);
	}
	
	public MTri addTri(ANode node, Tri.Terrain terrain,
			int i1, int i2, int i3, Point2f[] uvs){
		if(node == null || !checkRange(i1,i2,i3) || i1 == i2 || i1 == i3 || i2 == i3){
			return null;
		}
		int[] iuvs = null;
		if(uvs != null){
			assert(uvs.length == 3);
			iuvs = new int[3];
			for(int m = 0; m < 3; m++){
				int msize = d_uvs.size();
				// msize is captured before the lookup, so a new UV gets the next free index and a
				// UV already seen keeps its index. The UV list built in buildTris depends on d_uvs
				// keeping insertion order.
				iuvs[m] = d_uvs.computeIfAbsent(uvs[m],u -> msize);
			}
		}
		MTri t = new MTri(d_verts,i1,i2,i3,iuvs);
		// A triangle that duplicates an existing one, including one rotated to the same start, is
		// rejected with null. Note that its UVs may already have been added to d_uvs by this
		// point.
		if(d_triInfo.containsKey(t)){
			return null;
		}
		TriInfo ti = new TriInfo(node,terrain);
		d_triInfo.put(t,ti);
		return t;
	}
	
	/**
	 * All triangles must be added before using as indexes may change
	 * @return A function that converts MTris to indexes
	 */
	public ToIntFunction<MTri> getTriIndexes(){
		// The map is keyed by identity, so the function only recognises the MTri instances stored
		// in d_triInfo. An equal MTri built separately maps to null, and unboxing that null
		// throws.
		Map<MTri,Integer> ixes = new IdentityHashMap<>();
		int ix = 0;
		for(MTri mtri : d_triInfo.keySet()){
			ixes.put(mtri,ix++);
		}
		return ixes::get;
	}
	
	private boolean checkRange(int... ixes){
		for(int ix : ixes){
			if(ix < 0 || ix >= d_verts.size()){
				return false;
			}
		}
		return true;
	}
	
	public List<Vertex> getVerts(){
		return d_verts;
	}
	
	/**
	 * The order of these steps matters. Validating the edge data fills d_reverseEdges, which
	 * buildEdges reads. The Tri list must exist before the adjacency maps are built. Winged edges
	 * need both d_edges and d_edgeTriAdj.
	 */
	public Mesh finish(Param param, List<Error> errors,
			IUnitSrc lenUnit){
		//Check edge data for validity
		validateEdgeData(errors,lenUnit);
		//Build triangles
		buildTris();
		//Build edges
		buildEdges();
		//Build vertex and triangle adjacency maps
		buildAdjacencyMaps();
		//Set adjacency of tris and verts
		setAdjacency();
		//Validate edge to triangle adjacency
		validateEdgeAdjacency(errors,lenUnit);
		return new Mesh(param,d_wingedEdges.values(),d_tris);
	}
	private void validateEdgeAdjacency(List<Error> errors,
			IUnitSrc lenUnit){
		for(Map.Entry<MEdge,List<Tri>> entry : d_edgeTriAdj.entrySet()){
			MEdge me = entry.getKey();
			List<Tri> adjTris = entry.getValue();
			// A manifold edge touches at most two triangles. More than two is reported, but the
			// mesh is still built.
			if(adjTris.size() > 2){
				String msg = String.format(
						Intl.intl("Edge is adjacent to more than 2 triangles.\nLocation: %s - %s"),
						formatPoint3d(d_verts.get(me.i1).p,"0.0#",lenUnit),
						formatPoint3d(d_verts.get(me.i2).p,"0.0#",lenUnit));
				String fix = Intl.intl("Check for overlapping doors/stairways and stairway clearance.");
				errors.add(new MeshBuilder.Error(MeshBuilder.ErrorLevel.MODERATE,msg,fix,me));
			}
		}
	}
	private transient MTri[] t_orderedMTris = null;
	/**
	 * @param edge
	 * @return The triangles adjacent to the edge
	 */
	public List<MTri> getAdjTris(MEdge edge){
		// The array is filled on the first call and never refreshed, so it is only valid after
		// finish(). It uses the same TreeMap order that gave each Tri its id.
		if(t_orderedMTris == null){
			t_orderedMTris = d_triInfo.keySet().toArray(
					new MTri[d_triInfo.size()]);
		}
		List<Tri> tris = d_edgeTriAdj.get(edge);
		List<MTri> adjTris = new ArrayList<>(tris.size());
		for(Tri tri : tris){
			adjTris.add(t_orderedMTris[tri.id]);
		}
		return adjTris;
	}
	private void buildTris(){
		List<Point2f> allUvs = new ArrayList<>(d_uvs.keySet());
		d_tris = new ArrayList<>(d_triInfo.size());
		for(Map.Entry<MTri,TriInfo> entry : d_triInfo.entrySet()){
			MTri mtri = entry.getKey();
			TriInfo ti = entry.getValue();
			Vertex v1 = d_verts.get(mtri.v[0]);
			Vertex v2 = d_verts.get(mtri.v[1]);
			Vertex v3 = d_verts.get(mtri.v[2]);
			Point2f[] uv = null;
			if(mtri.uv != null){
				uv = new Point2f[3];
				for(int m = 0; m < 3; m++){
					uv[m] = allUvs.get(mtri.uv[m]);
				}
			}
			// A Tri's id is its position in d_triInfo iteration order. getAdjTris and
			// getTriIndexes both depend on this.
			Tri tri = new Tri(d_tris.size(),ti.node,ti.terrain,v1,v2,v3,uv);
			d_tris.add(tri);
		}
	}
	private void buildEdges(){
		for(MTri t : d_triInfo.keySet()){
			//Ensure edge is in same order as its partner edge in adjacent tri
			for(int m = 0; m < 3; m++){
				int ia = t.v[m];
				int ib = t.v[(m + 1) % 3];
				MEdge edge = new MEdge(d_verts,ia,ib);
				// Door edges marked during orderDoorEdges are stored reversed, so the Edge keeps
				// the door's chain direction.
				if(d_reverseEdges.contains(edge)){
					edge = edge.reverse();
				}
				// Because MEdge equality ignores direction, the edge for each side is only ever
				// stored once in d_edges.
				d_edges.put(edge,new Edge(d_verts.get(edge.i1),d_verts.get(edge.i2)));
			}
		}
	}
	private void buildAdjacencyMaps(){
		buildVertTriAdjMap();
		buildEdgeTriAdjMap();
	}
	private void buildVertTriAdjMap(){
		for(int m = 0; m < d_verts.size(); m++){
			d_vertTriAdj.put(m,new ArrayList<>());
		}
		int triix = 0;
		for(MTri tri : d_triInfo.keySet()){
			for(int m = 0; m < 3; m++){
				int ix = tri.v[m];
				List<Tri> adjTris = d_vertTriAdj.get(ix);
				// triix follows the same TreeMap iteration as buildTris, so d_tris.get(triix) is
				// the Tri built from this MTri.
				adjTris.add(d_tris.get(triix));
			}
			triix++;
		}
	}
	private void buildEdgeTriAdjMap(){
		int triix = 0;
		for(MTri mtri : d_triInfo.keySet()){
			Tri tri = d_tris.get(triix);
			for(int m = 0; m < 3; m++){
				MEdge me = new MEdge(d_verts,mtri.v[m],mtri.v[(m + 1) % 3]);
				List<Tri> adjTris = d_edgeTriAdj.get(me);
				if(adjTris == null){
					adjTris = new ArrayList<>(2);
					d_edgeTriAdj.put(me,adjTris);
				}
				adjTris.add(tri);
			}
			triix++;
		}
	}
	
	/**
	 * Creates a winged edge.
	 * @param tri
	 * @param i1
	 * @param i2
	 * @return 
	 */
	private WingedEdge getWingedEdge(Tri tri,
			int i1, int i2){
		MEdge medge = new MEdge(d_verts,i1,i2);
		Edge edge = d_edges.get(medge);
		Vertex v1 = d_verts.get(i1);
		Vertex v2 = d_verts.get(i2);
		EdgeData data = d_edgeData.get(medge);
		Tri adjTri = findAdjacentTri(tri,medge,v1,v2);
		if(adjTri == null){
			//If there is no associated edge data then it is a boundary edge
			if(data == null || data.type == 1 || data.type == 0){
				data = d_boundaryED;
			}
			//else it could be a door, exit door, or external node
		}else{
			if(data == null){
				data = d_internalED;
			}
		}
		//Winged edges must maintain topological order of vertices
		if(v1 != edge.n1){ //Reverse
			Tri temp = tri;
			tri = adjTri;
			adjTri = temp;
		}
		WingedEdge flap = new WingedEdge(d_wingedEdges.size(),data,edge,tri,adjTri);
		WEdgeKey key = new WEdgeKey(flap);
		// The second triangle sharing this edge builds an equal key and gets back the first
		// instance, so both triangles share one WingedEdge. Its id comes from the map size at
		// creation.
		WingedEdge existing = d_wingedEdges.get(key);
		if(existing == null){
			d_wingedEdges.put(key,flap);
			existing = flap;
		}
		return existing;
	}
	
	private Tri findAdjacentTri(Tri tri,
			MEdge medge, Vertex v1, Vertex v2){
		Vector3d edir = Util3D.vectorN(v1.p,v2.p);
		
		Vector3d tangent = getTangent(tri,edir);
		
		double zAngle = getZAngle(tri,edir,edir);
		
		//Find adjacent triangle which is the smallest known angle in the
		//counterclockwise direction
		Tri closestTri = null;
		double closestAngle = Double.MAX_VALUE;
		Vector3d closestEdgeDir = null;
		List<Tri> adjTris = d_edgeTriAdj.get(medge);
		for(Tri adjTri : adjTris){
			if(adjTri == tri){
				continue;
			}
			Vertex[] adjEdge = findAdjEdge(v1,v2,adjTri);
			assert(adjEdge != null);
			Vector3d edir2 = Util3D.vectorN(adjEdge[0].p,adjEdge[1].p);
			Vector3d tan2 = getTangent(adjTri,edir2);
			// Angles are measured about the edge direction, starting from this triangle's tangent.
			// The smallest angle in the 0 to 2π range gives the nearest face turning
			// counterclockwise, which is needed when an edge has more than two triangles.
			double angle = Util3D.angle0To2PI(tangent,tan2,edir);
			if(angle < closestAngle){
				closestAngle = angle;
				closestTri = adjTri;
				closestEdgeDir = edir2;
			}
		}
		if(closestTri == null){
			return null;
		}
		
		double zAngle2 = getZAngle(closestTri,edir,closestEdgeDir);
		
		// An adjacent triangle is rejected when both tangents fall on the same side in z. The
		// triangles then only touch along the edge geometry and do not join as a walkable surface.
		if(!areAdjacentTris(zAngle,zAngle2)){
			//The triangles only meet at their vertices
			return null;
		}
		
		return closestTri;
	}
	
	private static double getZAngle(Tri tri, Vector3d baseEDir, Vector3d edir){
		//Get angle to rotate currentNormal to get it pointing in positive z
		//direction
		if(theUtil.eq0(tri.normal.z,1e-9)
				|| (theUtil.eq0(edir.x,1e-9)
				&& theUtil.eq0(edir.y,1e-9))){
			//horizontal polygon
			return 0.0;
		}
		//Rotate vector 90 deg ccw to get edge tangent vector
		Vector3d curTan = new Vector3d(-edir.y,edir.x,0.0);
		// Projects the in-plane perpendicular onto the triangle's plane, so the angle reflects the
		// slope up or down.
		Util.projectAlongZ(curTan,tri.plane,curTan,false);
		if(theUtil.eq0(curTan.dot(curTan),1e-9)){
			//Polygon is horizontal and edge direction is along z-axis
			return 0.0;
		}
		Vector3d axis = new Vector3d(baseEDir.x,baseEDir.y,0.0);
		return Util3D.angle0To2PI(GeomConstants.VEC3D_ZPOS,
				curTan,axis);
	}
	private static boolean areAdjacentTris(double zAngle1, double zAngle2){
		return
				//Polygons are horizontal
				theUtil.eq0(zAngle1,1e-9) ||
				theUtil.eq0(zAngle2,1e-9) ||
				theUtil.eq(zAngle1,2 * Math.PI,1e-9) ||
				theUtil.eq(zAngle2,2 * Math.PI,1e-9) ||
				//Polygons are vertical and aligned with z-axis
				theUtil.eq(zAngle1,Math.PI,1e-9) ||
				theUtil.eq(zAngle2,Math.PI,1e-9) ||
				//adjacent tri tangent is pointing in +z direction
				//and the base tri tangent is pointing in the -z direction
				(zAngle1 < Math.PI && zAngle2 > Math.PI) ||
				//the base tri tangent is pointing in the -z direction
				//and the adjacent tri tangent is pointing in the +z direction
				(zAngle1 > Math.PI && zAngle2 < Math.PI)
		;
	}
	
	/**
	 * Finds the individual edge of the triangle located between the two
	 * vertices (out of the three that the triangle has).  Returns null if the
	 * edge was not found.
	 * @param v1 First vertex of the edge
	 * @param v2 Second vertex of the edge
	 * @param tri
	 * @return Array of two vertices with the first being v1 and the second
	 * being v2 (if the order in the triangle's vertices has them that way)
	 */
	private Vertex[] findAdjEdge(Vertex v1, Vertex v2, Tri tri){
		if((tri.v[0] == v1 && tri.v[1] == v2)||
				(tri.v[0] == v2 && tri.v[1] == v1)){
			return new Vertex[]{tri.v[0],tri.v[1]};
		}else if((tri.v[1] == v1 && tri.v[2] == v2)||
				(tri.v[1] == v2 && tri.v[2] == v1)){
			return new Vertex[]{tri.v[1],tri.v[2]};
		}else if((tri.v[2] == v1 && tri.v[0] == v2)||
				(tri.v[2] == v2 && tri.v[0] == v1)){
			return new Vertex[]{tri.v[2],tri.v[0]};
		}
		return null;
	}
	
	/**
	 * Calculates the tangent vector to a triangle given the vector of an edge of
	 * the triangle
	 * @param tri
	 * @param edir
	 * @return Tangent vector
	 */
	private Vector3d getTangent(Tri tri, Vector3d edir){
		//Rotate by 90 deg to the left
		//This faces "up" if given a counterclockwise order of points
		//(as viewed from top, right-handed Cartesian coordinates)
		Vector3d t1 = Util3D.cross(tri.normal,edir);
		return t1;
	}
	
	private void setAdjacency(){
		setVertAdjacency();
		setTriAdjacency();
		setNodeDoorAdj();
	}
	private void setVertAdjacency(){
		for(Map.Entry<Integer,List<Tri>> entry : d_vertTriAdj.entrySet()){
			List<Tri> adjTris = entry.getValue();
			Vertex v = d_verts.get(entry.getKey());
			v.setAdjacency(adjTris.toArray(new Tri[adjTris.size()]));
		}
	}
	private void setTriAdjacency(){
		int triix = 0;
		for(MTri mtri : d_triInfo.keySet()){
			Tri tri = d_tris.get(triix);
			WingedEdge flap1 = getWingedEdge(tri,mtri.v[0],mtri.v[1]);
			WingedEdge flap2 = getWingedEdge(tri,mtri.v[1],mtri.v[2]);
			WingedEdge flap3 = getWingedEdge(tri,mtri.v[2],mtri.v[0]);
			tri.setAdjacency(flap1,flap2,flap3);
			triix++;
		}
	}
	private void setNodeDoorAdj(){
		Map<ANode,List<WingedEdge>> doorEdges = new LinkedIdentityHashMap<>();
		Set<ANode> roomNodes = new LinkedIdentityHashSet<>();
		for(WingedEdge flap : d_wingedEdges.values()){
			EdgeData ed = flap.data;
			// Types 1 and 3 both have bit 0 set, so both door and exit-door edges are collected
			// here.
			if((ed.type & 1) > 0){
				doorEdges.computeIfAbsent(ed.node,n -> new ArrayList<>()).add(flap);
				for(Tri adjTri : flap.getAdjTris()){
					// A door edge is given only to triangles whose node is the door itself or
					// adjacent to it.
					if(ed.node == adjTri.node || ed.node.isAdjacent(adjTri.node)){
						adjTri.node.addDoorEdge(flap);
						roomNodes.add(adjTri.node);
					}
				}
			}
		}
		for(Map.Entry<ANode,List<WingedEdge>> entry : doorEdges.entrySet()){
			ANode door = entry.getKey();
			List<WingedEdge> unsortedEdges = entry.getValue();
			//assumes the edge vertices are listed in counterclockwise order
			Collection<WingedEdge> edges = sortDoorEdges(unsortedEdges);
			for(WingedEdge edge : edges){
				door.addDoorEdge(edge);
			}
			door.finalizeDoors();
		}
		roomNodes.forEach(ANode::finalizeDoors);
	}
	
	private static Collection<WingedEdge> sortDoorEdges(List<WingedEdge> edges){
		//Chain the edges from a seed vertex, following each edge's first
		//vertex to its second vertex
		if(edges.size() == 1){
			return edges;
		}
		Map<Vertex,List<WingedEdge>> veAdj = getVertEdgeAdjacency(edges);
		// The seed is a vertex with only one edge that starts there, so the chain follows edge
		// direction. A closed loop has no such vertex and falls back to the first edge's start.
		Vertex seedVert = veAdj.entrySet().stream()
				.filter(veEntry -> veEntry.getValue().size() == 1
						&& veEntry.getValue().iterator().next().v1() == veEntry.getKey())
				.map(veEntry -> veEntry.getKey()).findFirst().orElse(edges.get(0).v1());
		List<WingedEdge> result = new ArrayList<>();
		Vertex prevVert = seedVert;
		do{
			Vertex nextVert = null;
			for(WingedEdge edge : (veAdj.get(prevVert))){
				if(edge.v1() == prevVert){
					result.add(edge);
					nextVert = edge.v2();
					break;
				}
			}
			prevVert = nextVert;
		}while(prevVert != seedVert && prevVert != null);
		assert(new IdentityHashSet<>(result).size() == edges.size());
		assert(veAdj.get(result.get(0).v1()).size() == 1) : "The first vertex must be connected to only one door edge";
		assert(veAdj.get(result.get(result.size() - 1).v2()).size() == 1) : "The last vertex must be connected to only one door edge";
		assert(IntStream.range(1,result.size()).allMatch(i -> result.get(i).v1() == result.get(i - 1).v2())) : "The second vertex of each edge must be the same as the first vertex of the next edge";
		return result;
	}
	
	private static LinkedIdentityHashMap<Vertex,List<WingedEdge>> getVertEdgeAdjacency(
			Collection<WingedEdge> edges){
		LinkedIdentityHashMap<Vertex,List<WingedEdge>> verts = new LinkedIdentityHashMap<>();
		for(WingedEdge edge : edges){
			verts.computeIfAbsent(edge.v1(),i -> new ArrayList<>(2)).add(edge);
			verts.computeIfAbsent(edge.v2(),i -> new ArrayList<>(2)).add(edge);
		}
		return verts;
	}
	
	private static class TempVertex{
		public final int ix;
		public final Set<MEdge> edges = new LinkedIdentityHashSet<>();

		public TempVertex(int ix){
			this.ix = ix;
		}
	}
	
	private double length2dSq(MEdge edge){
		Vertex v1 = d_verts.get(edge.i1);
		Vertex v2 = d_verts.get(edge.i2);
		return dist2dSq(v1.p,v2.p);
	}
	private double length2d(MEdge edge){
		return Math.sqrt(length2dSq(edge));
	}
	
	private static double dist2dSq(Point3d p1, Point3d p2){
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return dx*dx + dy*dy;
	}
	
	
	private void validateEdgeData(List<Error> errors,
			IUnitSrc lenUnit){
		//Expect all doors to be CONNECTED as long as they have more than one
		//edge.  Find connections of each door.
		Map<ANode,List<MEdge>> doorEdges = new LinkedIdentityHashMap<>();
		for(Map.Entry<MEdge,EdgeData> entry : d_edgeData.entrySet()){
			EdgeData ed = entry.getValue();
			MEdge edge = entry.getKey();
			// Only types 1 and 3 are doors here. Edges are grouped by the identity of their door
			// node.
			if(ed.type == 1 || ed.type == 3){
				List<MEdge> edges = doorEdges.get(ed.node);
				if(edges == null){
					edges = new ArrayList<>(1);
					doorEdges.put(ed.node,edges);
				}
				edges.add(edge);
			}
		}
		Function<MEdge,UnorderedPair<ANode,ANode>> getConnection = (MEdge i) -> {
			ANode doorNode = d_edgeData.get(i).node;
			// Every door edge is expected to have a node with a doorQueue. Any other case trips
			// the assert and returns null.
			if(doorNode != null && doorNode.doorQueue != null){
				DoorQueue queue = doorNode.doorQueue;
				return new UnorderedPair<>(queue.getR1(),queue.getR2());
			}else{
				assert(false);
				return null;
			}
		};
		for(Map.Entry<ANode,List<MEdge>> entry : doorEdges.entrySet()){
			Collection<MEdge> edges = entry.getValue();
			if(edges.size() <= 1){
				continue; //no possibility of segmented connections on this door
			}
			//When there are multiple connections:
			//  choose the connection that has the most distance covered
			Map<UnorderedPair<ANode,ANode>,Double> connections = new LinkedHashMap<>();
			for(MEdge edge : edges){
				UnorderedPair<ANode,ANode> conn = getConnection.apply(edge);
				assert(conn != null);
				// Squared lengths are summed here. Example: edges of 3 and 4 give 25, while a
				// single edge of 5 also gives 25, so ties can happen. Squaring favours fewer,
				// longer pieces over the true total length.
				connections.merge(conn,length2dSq(edge),Double::sum);
			}
			List<MEdge> discardedEdges = new ArrayList<>();
			if(connections.size() > 1){
				//pick the longest connection (distance = dist squared) and use that
				Map.Entry<UnorderedPair<ANode,ANode>,Double> keep =
						connections.entrySet().stream()
							.max((e1,e2) -> e1.getValue().compareTo(e2.getValue()))
							.orElse(null);
				assert(keep != null);
				List<MEdge> keepEdges = new ArrayList<>();
				for(MEdge edge : edges){
					UnorderedPair<ANode,ANode> conn = getConnection.apply(edge);
					if(!conn.equals(keep.getKey())){
						discardedEdges.add(edge);
					}else{
						keepEdges.add(edge);
					}
				}
				assert(!keepEdges.isEmpty());
				edges = keepEdges;
			}
			ToDoubleFunction<Collection<MEdge>> getTotLen = edgeSet -> {
				return edgeSet.stream().mapToDouble(e -> length2d(e)).sum();
			};
			//Verify that the edges' endpoints are connected to each other
			if(edges.size() > 1){
				//Reconstruct the graph of the edges and choose the chain of
				//connected edges that has the longest length
				Map<Integer,TempVertex> tempVerts = buildVertGraph(edges);
				List<Pair<Set<MEdge>,Double>> connectedEdgeSets = new ArrayList<>();
				Set<MEdge> closed = new IdentityHashSet<>();
				for(MEdge edge : edges){
					if(closed.contains(edge)){
						continue;
					}
					//get all edges connected to this edge
					Set<MEdge> connected = findConnectedEdges(edge,tempVerts);
					//add these edges to the closed collection
					closed.addAll(connected);
					//for each connected set of edges
					//  find possible edge chains
					//  choose the one with the longest length
					connected = findLongestChain(connected);
					//record edge set and its length
					connectedEdgeSets.add(new Pair<>(connected,getTotLen.applyAsDouble(connected)));
					//repeat until all edges have been explored.
				}
				//Find the connected edge set with the longest length
				Set<MEdge> longestSet = connectedEdgeSets.stream()
						.max((p1,p2) -> Double.compare(p1.v2,p2.v2))
						.get().v1;
				//Discard all edges that aren't part of the longest connected edge chain
				for(MEdge edge : edges){
					if(!longestSet.contains(edge)){
						discardedEdges.add(edge);
					}
				}
				edges = longestSet;
			}
			if(!discardedEdges.isEmpty()){
				for(MEdge edge : discardedEdges){
					// Rejected edges are turned back into walls rather than removed, so the mesh
					// stays closed.
					d_edgeData.put(edge,d_boundaryED);
				}
				double lostLen = getTotLen.applyAsDouble(discardedEdges);
				double keepLen = getTotLen.applyAsDouble(edges);
				String msg = String.format(
						Intl.intl("Door, \"%s\", formed invalid edge connections."),
						entry.getKey().name);
				String fix = String.format(
						Intl.intl("Only keeping edges that form the longest valid connection. Kept length = %1$s, lost length = %2$s."),
						format(keepLen,SI.METER,lenUnit),
						format(lostLen,SI.METER,lenUnit));
				errors.add(new MeshBuilder.Error(MeshBuilder.ErrorLevel.LIGHT,
						msg,fix,theUtil.toArray(edges)));
			}
			//Place edges in an order suitable for a door
			orderDoorEdges(edges);
		}
	}
	private static LinkedHashMap<Integer,TempVertex> buildVertGraph(Collection<MEdge> edges){
		LinkedHashMap<Integer,TempVertex> tempVerts = new LinkedHashMap<>();
		for(MEdge edge : edges){
			tempVerts.computeIfAbsent(edge.i1,i -> new TempVertex(i)).edges.add(edge);
			tempVerts.computeIfAbsent(edge.i2,i -> new TempVertex(i)).edges.add(edge);
		}
		return tempVerts;
	}
	private static Set<MEdge> findConnectedEdges(MEdge seed, Map<Integer,TempVertex> tempVerts){
		//breadth first search
		Set<MEdge> result = new LinkedIdentityHashSet<>();
		Deque<MEdge> open = new ArrayDeque<>();
		open.add(seed);
		result.add(seed);
		while(!open.isEmpty()){
			MEdge edge = open.removeFirst();
			for(MEdge adjEdge : tempVerts.get(edge.i1).edges){
				if(result.add(adjEdge)){
					open.addLast(adjEdge);
				}
			}
			for(MEdge adjEdge : tempVerts.get(edge.i2).edges){
				if(result.add(adjEdge)){
					open.addLast(adjEdge);
				}
			}
		}
		return result;
	}
	
	private static class DoorBranchNode{
		public final DoorBranchNode parent;
		public final TempVertex vert;
		public final MEdge edge;
		public final double totalDist;
		
		public DoorBranchNode(MeshBuilder mb,
				TempVertex vert, MEdge edge){
			this(mb,null,vert,edge);
		}
		public DoorBranchNode(MeshBuilder mb,
				DoorBranchNode parent, TempVertex vert, MEdge edge){
			this.parent = parent;
			this.vert = vert;
			this.edge = edge;
			double elen = mb.length2d(edge);
			this.totalDist = parent != null ? parent.totalDist + elen : elen;
		}
		
		public TempVertex nextVert(Map<Integer,TempVertex> tverts){
			// Walks along the edge to its other endpoint, away from vert.
			int nextIx = edge.i1 == vert.ix ? edge.i2 : edge.i1;
			return tverts.get(nextIx);
		}
		
		public DoorBranchNode find(TempVertex v){
			if(v == vert){
				return this;
			}else if(parent != null){
				return parent.find(v);
			}else{
				return null;
			}
		}
	}
	
	private Set<MEdge> findLongestChain(Set<MEdge> edges){
		Map<Integer,TempVertex> tempVerts = buildVertGraph(edges);
		//Find vertices with more than 2 edges, these are branches
		Set<TempVertex> branchVerts = theUtil.filter(tempVerts.values(),v -> v.edges.size() > 2);
		// With no vertex of three or more edges, the set is already a simple path or loop and is
		// kept whole.
		if(branchVerts.isEmpty()){
			return edges; //no branches
		}
		//Find endpoints, these are terminations (TempVertices that are connected to only 1 edge)
		Set<TempVertex> singleVerts = theUtil.filter(tempVerts.values(),v -> v.edges.size() == 1);
		
		Deque<DoorBranchNode> open = new ArrayDeque<>();
		
		//Start from terminal vertices, if they exist.
		//Otherwise start from the branch vertices.
		if(!singleVerts.isEmpty()){
			//start from top or bottom
			for(TempVertex vert : singleVerts){
				open.add(new DoorBranchNode(this,vert,vert.edges.iterator().next()));
			}
		}else{
			//start from each branch point
			for(TempVertex tvert : branchVerts){
				for(MEdge edge : tvert.edges){
					open.add(new DoorBranchNode(this,tvert,edge));
				}
			}
		}
		List<DoorBranchNode> allChains = new ArrayList<>();
		while(!open.isEmpty()){
			// removeLast on a queue filled with addLast makes this a depth-first search. Every
			// path from each start is enumerated, so the cost can grow exponentially with the
			// number of branches.
			DoorBranchNode node = open.removeLast();
			TempVertex nextVert = node.nextVert(tempVerts);
			if(nextVert.edges.size() == 1){
				//end of the line, no more connections
				//we have an available chain to use now
				allChains.add(node);
			}else{
				//find out if we've hit a previous vertex (circular path)
				DoorBranchNode alreadyVisited = node.find(nextVert);
				if(alreadyVisited != null){
					//We hit a previous vertex
					if(alreadyVisited.parent == null){
						allChains.add(node);
					}else if(node.parent != null){
						allChains.add(node.parent);
					}
					continue;
				}
				//spawn new branches
				for(MEdge edge : nextVert.edges){
					if(edge == node.edge){
						continue; //don't spawn a new branch for the parent edge
					}
					open.addLast(new DoorBranchNode(this,node,nextVert,edge));
				}
			}
		}
		DoorBranchNode longest = allChains.stream()
				.max((b1,b2) -> Double.compare(b1.totalDist,b2.totalDist))
				.orElse(null);
		Set<MEdge> result = new LinkedIdentityHashSet<>();
		// Walking the parent links collects the chain's edges back to the start.
		while(longest != null){
			result.add(longest.edge);
			longest = longest.parent;
		}
		assert(buildVertGraph(result).values().stream()
				.allMatch(tv -> tv.edges.size() <= 2)):
				"The resulting door edges must connect to exactly one or zero edges at each endpoint";
		return result;
	}
	private void orderDoorEdges(Collection<MEdge> edges){
		Map<Integer,TempVertex> tempVerts = buildVertGraph(edges);
		TempVertex head = tempVerts.values().stream()
				.filter(v -> v.edges.size() == 1)
				.findFirst()
				.orElse(tempVerts.values().iterator().next());
		Set<MEdge> closed = new IdentityHashSet<>();
		TempVertex prevVert = head;
		while(true){
			//find unclosed door edge that connects to the next vertex
			TempVertex nextVert = null;
			assert(prevVert.edges.size() <= 2);
			for(MEdge edge : prevVert.edges){
				if(!closed.add(edge)){
					continue;
				}
				int inext;
				// Stored MEdges keep their lexicographic order. Edges that run against the walking
				// direction are recorded so buildEdges can flip them.
				if(prevVert.ix == edge.i2){
					inext = edge.i1;
					//This edge is in the wrong order
					//Add to reverse collection so that new MEdge instances
					//will be in the right order later when adding edges to the mesh
					d_reverseEdges.add(edge);
				}else{
					inext = edge.i2;
				}
				nextVert = tempVerts.get(inext);
				break;
			}
			if(nextVert == null){
				break;
			}
			prevVert = nextVert;
		}
	}
	
	//<editor-fold defaultstate="collapsed" desc="struct Error">
	public static class Error{
		/**
		 * Unlike the other fields, level is not final, so it can be changed after the error is
		 * created.
		 */
		public ErrorLevel level;
		public final String msg;
		public final String fix;
		public final Collection<? extends MeshBuilder.MObj> offendingObjs;

		public Error(ErrorLevel level,String msg, String fix, MObj... offendingObjs){
			this(level,msg,fix,Arrays.asList(offendingObjs));
		}
		public Error(ErrorLevel level,String msg, String fix, Collection<? extends MObj> offendingObjs){
			this.level = level;
			this.msg = msg;
			this.fix = fix;
			this.offendingObjs = offendingObjs;
		}
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="enum ErrorLevel">
	public static enum ErrorLevel{
		LIGHT,
		MODERATE,
		CRITICAL,
	}
	//</editor-fold>
	
	private static String formatPoint3d(Point3d pt, String pattern,
			IUnitSrc lenType){
		UnitPoint3D cvtPt = getUPoint3D(pt,lenType);
		String uStr = cvtPt.getUnit().toString();
		DecimalFormat fmt = new DecimalFormat(pattern);
		return String.format("(%s %s, %s %s, %s %s)",
				fmt.format(cvtPt.x()),uStr,
				fmt.format(cvtPt.y()),uStr,
				fmt.format(cvtPt.z()),uStr);
	}
	private static UnitPoint3D getUPoint3D(Point3d p, IUnitSrc lenType){
		Unit curlu = lenType.getUnit();
		// Mesh coordinates are taken to be in metres and are converted to the display unit.
		return UnitPoint3D.convert(p,SI.METER,curlu);
	}
	private static String format(double v, Unit srcUnit, IUnitSrc dstUnit){
		double v2 = UnitDouble.convert(v,srcUnit,dstUnit.getUnit());
		return Global.format(v2, dstUnit.getUnit());
	}
}
