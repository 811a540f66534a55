/*
 * Builds corridor and stair geometry between boundary edges of egress rooms in a MerlinData model.
 * User points are first matched to nearby non-vertical room edges, ordered by distance, and two
 * points found on the same edge become a starting segment. A corridor is then made in one of two
 * ways: two edges are joined through StrutUtil, or a boundary generator extends a starting segment
 * along a sloped direction until it reaches a termination plane, and a face of another room may
 * cut it shorter. When several candidates pass, a comparator ranks them by how far their edges lie
 * from the points the caller gave. All methods are static and share no mutable state.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class CorridorUtil {
	/**
	 * Converted to radians, this is the largest angle an edge may make with the horizontal plane
	 * and still be used, so steeper edges are skipped.
	 */
	public final static UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(89.0, NonSI.DEGREE_ANGLE);
	
	/**
	 * Plane with normal (0,0,1) through the origin, the horizontal z=0 plane, used only as the
	 * reference for measuring how steep an edge is.
	 */
	private final static Plane3d s_stairPlane = new Plane3d(0,0,1,0);
	
	/**
	 * To be used when finding strut between two boundary edges and there
	 * is no restriction on where on the boundary edges they are.
	 * @return corridor geometry, or null if none is valid
	 */
	public static EgressCorridor.CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, IEgressOccupiable room2, LineSeg edge2, Double door1Width, Double door2Width, double maxWidth, double maxEdgeAngle, boolean slide) {
		// Uses the same maximum width at both ends of the strut.
		return findBoundaryCorr(room1, edge1, t1e1, t2e1, room2, edge2, door1Width, door2Width, maxWidth, maxWidth, maxEdgeAngle, slide);
	}
	
	/**
	 * To be used when finding strut between two boundary edges and there
	 * is no restriction on where on the boundary edges they are.
	 * @return corridor geometry, or null if none is valid
	 */
	public static EgressCorridor.CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, IEgressOccupiable room2, LineSeg edge2, Double door1Width, Double door2Width, double maxWidth1, double maxWidth2, double maxEdgeAngle, boolean slide) {
		// A corridor may not be either end of another corridor, so such a request gives null at
		// once.
		if (room1 instanceof EgressCorridor || room2 instanceof EgressCorridor) {
			return null;
		}
		
		//	get angle between two segments
		Vector3d edgeDirN1 = edge1.getTangent(0, ICurve.Orient.POSITIVE, true);
		Vector3d edgeDirN2 = edge2.getTangent(0, ICurve.Orient.POSITIVE, true);
		// Edges whose directions differ by more than maxEdgeAngle cannot be bridged and give null.
		double angle = Util3D.lineAngle(edgeDirN1, edgeDirN2);
		if (angle > maxEdgeAngle) {
			return null;
		}
		
		//	clip t1e1 to t2e1 on edge1
		double[] edge1Seg = Geometry.getEdgeSegment(edge1, t1e1, t2e1, 0, 1, 0, slide);
		if (edge1Seg == null) {
			return null;
		}
		
		//	create surface
		double midt = (edge1Seg[0] + edge1Seg[1]) * 0.5;
		Point3d[] boundary = StrutUtil.calcStrutBoundary(edge1, edge2, midt, maxWidth1, maxWidth2);
		if (boundary == null) {
			return null;
		}
		EgressCorridor.CorridorGeom geom = new EgressCorridor.CorridorGeom(edge1, edge2, door1Width, door2Width, null, boundary);
		// Geometry that StrutUtil built but that fails the corridor's own validity check is
		// dropped rather than returned.
		return geom.isValid() ? geom : null;
	}
	
	/**
	 * To be used when finding strut between two boundary edges. Also
	 * takes segments of edges to optionally restrict usable portion, if needed.
	 * @return corridor geometry, or null if none is valid
	 */
	public static EgressCorridor.CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, IEgressOccupiable room2, LineSeg edge2, double t1e2, double t2e2, Double door1Width, Double door2Width, double maxEdgeAngle, boolean slide) {
		if (room1 instanceof EgressCorridor || room2 instanceof EgressCorridor) {
			return null;
		}
		
		//	get angle between two segments
		Vector3d edgeDirN1 = edge1.getTangent(0, ICurve.Orient.POSITIVE, true);
		Vector3d edgeDirN2 = edge2.getTangent(0, ICurve.Orient.POSITIVE, true);
		double angle = Util3D.lineAngle(edgeDirN1, edgeDirN2);
		if (angle > maxEdgeAngle) {
			return null;
		}
		
		//	clip t1e1 to t2e1 on edge1
		double[] edge1Seg = Geometry.getEdgeSegment(edge1, t1e1, t2e1, 0, 1, 0, slide);
		if (edge1Seg == null) {
			return null;
		}
		
		//	clip t1e2 to t2e2 on edge2
		double[] edge2Seg = Geometry.getEdgeSegment(edge2, t1e2, t2e2, 0, 1, 0, slide);
		if (edge2Seg == null) {
			return null;
		}
		
		//	create surface
		Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(edge1, edge2, edge1Seg[0], edge1Seg[1], edge2Seg[0], edge2Seg[1]);
		if (boundary == null) {
			return null;
		}
		EgressCorridor.CorridorGeom geom = new EgressCorridor.CorridorGeom(edge1, edge2, door1Width, door2Width, null, boundary);
		return geom.isValid() ? geom : null;
	}
	
	/**
	 * A point on a room's edge, with t the edge parameter after it has been clamped to 0..1 during
	 * the edge search.
	 */
	public static class EdgeLoc {
		public final IEgressOccupiable room;
		public final LineSeg edge;
		public final double t;
		
		public EdgeLoc(IEgressOccupiable room, LineSeg edge, double t) {
			this.room = room;
			this.edge = edge;
			this.t = t;
		}
	}
	
	/**
	 * A parameter interval t1..t2 on one room's edge. The values come from LineSeg.getT on user
	 * points and are neither clamped nor sorted.
	 */
	public static class EdgeSeg {
		public final IEgressOccupiable room;
		public final LineSeg edge;
		public final double t1, t2;
		
		public EdgeSeg(IEgressOccupiable room, LineSeg edge, double t1, double t2) {
			this.room = room;
			this.edge = edge;
			this.t1 = t1;
			this.t2 = t2;
		}
	}
	
	/**
	 * Asks the model's spatial locator for occupiable objects within distTol of loc, then checks
	 * the edges of those rooms. The options value is passed straight to the locator.
	 */
	public static Collection<EdgeLoc> getPotentialEdgeLocs(MerlinData md, Point3d loc, double distTol, double maxEdgeAngle, int options) {
		//	find nearest rooms to loc
		PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<>(loc, distTol, IEgressOccupiable.class);
		md.geomLocation.getLocator().find(finder.test, finder.result, options);
		return getPotentialEdgeLocs(finder.getResults().keySet(), loc, distTol, maxEdgeAngle);
	}
	
	/**
	 * Gives the edge location nearest to loc within a single room, or null if no edge qualifies.
	 */
	public static EdgeLoc getPotentialEdgeLoc(IEgressOccupiable room, Point3d loc, double distTol, double maxEdgeAngle) {
		Collection<EdgeLoc> doorLocs = getPotentialEdgeLocs(Arrays.asList(room), loc, distTol, maxEdgeAngle);
		if (doorLocs.isEmpty()) {
			return null;
		}
		return doorLocs.iterator().next();
	}
	
	/**
	 * @return collection ordered by pairs with closest edges first
	 */
	private static Collection<EdgeLoc> getPotentialEdgeLocs(Collection<? extends IEgressOccupiable> rooms, Point3d loc, double distTol, double maxEdgeAngle) {
		// Each entry pairs a distance with its location. The sort at the end uses a stable list
		// sort, so equal distances keep the order in which they were found.
		List<Pair<Double, EdgeLoc>> locs = new ArrayList<>();
		for (IEgressOccupiable room : rooms) {
			Consumer<LineSeg> testEdge = edge1 -> {
				// Edges whose endpoints meet within 1e-6 have no usable direction and are ignored.
				if (edge1.p1.epsilonEquals(edge1.p2, 1e-6)) {
					return;
				}
				
				//	check angle between edge and vertical, don't want vertical edges
				Vector3d edgeDir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
				double zplaneAngle = Util3D.angleWithPlane(s_stairPlane, edgeDir, 1e-6);
				// The tolerant comparison still accepts an edge whose angle exceeds the limit by
				// less than 1e-6.
				if (theUtil.gt(zplaneAngle, maxEdgeAngle, 1e-6)) {
					return;
				}
				
				double t = Inter3D.nearestTOnLine(edge1.p1, edgeDir, loc);
				// A NaN from the clamp means the nearest parameter is unusable, and the check
				// below skips the edge.
				t = Util.clampTIfValid(t, 0, 1, 1e-6);
				
				if (Double.isNaN(t)) {
					return;
				}
				
				double dist = Util3D.linePoint(edge1.p1, edgeDir, t).distance(loc);
				// The test is strict, so an edge exactly distTol away is not a candidate.
				if (dist < distTol) {
					locs.add(new Pair<>(dist, new EdgeLoc(room, edge1, t)));
				}
			};
			
			// With a cached model, only edges inside a sphere of radius distTol around loc are
			// searched, and only those that pass the room's boundary filter. Each use of an edge
			// on each face is tested, so one edge can be added more than once.
			if (room.isModelCached()) {
				Model model = room.getModel();
				Predicate<Edge> boundaryEdgeFilter = room.getBoundaryEdgeFilter();
				
				List<Edge> edges = model.findEdge(new BoundingSphere(loc, distTol));
				for (Edge edge : edges) {
					if (!boundaryEdgeFilter.test(edge)) {
						continue;
					}
					for (Face face : edge.faces) {
						for (EdgeUse eu : face.getUses(edge)) {
							IParametric3D curve = eu.curve();
							// Only the curve's points at parameters 0 and 1 are kept, so each edge
							// use becomes a straight chord.
							testEdge.accept(new LineSeg(curve.get(0), curve.get(1)));
						}
					}
				}
			} else {
				// Without a cached model, every segment of the flattened room geometry is tested,
				// with no spatial prefilter and no boundary filter.
				IGeom geom = room.getGeom().flatten().getLocalGeom();
				for (LineSeg edge : GeomUtil.convertToLineSegs(0, geom)) {
					testEdge.accept(edge);
				}
			}
		}
		
		Collections.sort(locs, (o1,o2)->o1.v1.compareTo(o2.v1));
		// Distances are dropped after sorting, and the caller gets only the ordered locations.
		return theUtil.map(locs, o->o.v2);
	}
	
	/**
	 * Produces the four corners of a stair from a starting segment on edge1 and a termination
	 * criterion. Callers read index 0 as a near corner, indices 3 and 2 as the far edge, and treat
	 * null as failure.
	 */
	public static interface IBoundaryGen {
		/**
		 * Generate stair boundary
		 * @param edge1 edge being used to generate stair from
		 * @param e1p1 starting point (lower)
		 * @param e1p2 starting point (upper)
		 * @return array of four boundary points, if failed return null
		 */
		Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2, ITermCriteria termCriteria);
	}
		
	/**
	 * @param bndGen stair boundary generator
	 * @return first search result found, or null
	 */
	public static SearchResult findCorr(MerlinData md, Point3d location, UnitDouble maxWidth, double searchTolerance, ITermCriteria termCriteria, IBoundaryGen bndGen, int options) {
		// Each candidate edge is tried in order of distance from location. The start interval
		// begins at the edge location and spans maxWidth in edge parameter units; for example, a
		// width of 1.2 on an edge of length 4 gives 0.3, so t1=0.5 and t2=0.8. Slide is passed as
		// true.
		double searchDist = searchTolerance;
		Collection<EdgeLoc> edgeLocs1 = getPotentialEdgeLocs(md, location, searchDist, DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), options);
		if (edgeLocs1.isEmpty()) {
			return null;
		}
		
		double mwidth = maxWidth.getValue(Geometry.LENGTH_UNIT);
		for (EdgeLoc edgeLoc1 : edgeLocs1) {
			double widtht = mwidth / edgeLoc1.edge.length();
			double t1 = edgeLoc1.t;
			double t2 = t1 + widtht;
			SearchResult stair = findBoundaryCorr(md, edgeLoc1.room, edgeLoc1.edge, t1, t2, termCriteria, bndGen, true, options);
			if (stair != null) {
				return stair;
			}
		}
		return null;
	}
	
	/**
	 * @param bndGen stair boundary generator
	 * @return first search result found, or null
	 */
	public static SearchResult findCorr(MerlinData md, Point3d p1e1, Point3d p2e1, double searchTolerance, ITermCriteria termCriteria, IBoundaryGen bndGen, int options) {
		// Both points must lie on the same edge of the same room for a starting segment to exist.
		Collection<EdgeSeg> startingSegs = getValidStartingSegs(md, p1e1, p2e1, searchTolerance, options);
		if (startingSegs.isEmpty()) {
			return null;
		}
		
		//	take first one that works
		for (EdgeSeg startSeg : startingSegs) {
			// Slide is false here, so the segment the caller picked is kept rather than moved
			// along the edge.
			SearchResult stair = findBoundaryCorr(md, startSeg.room, startSeg.edge, startSeg.t1, startSeg.t2, termCriteria, bndGen, false, options);
			if (stair != null) {
				return stair;
			}
		}
		
		return null;
	}
	
	/**
	 * @param bndGen stair boundary generator
	 * @return search result, or null if no boundary could be generated
	 */
	public static SearchResult findBoundaryCorr(MerlinData md, IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, ITermCriteria termCriteria, IBoundaryGen bndGen, boolean slide, int options) {
		//	calculate start of stair
		double centert = (t1e1 + t2e1) * 0.5;
		double width = Math.abs(t1e1-t2e1) * edge1.length();
		Point3d[] begin = getBeginningStairPointsFromMid(edge1, centert, width, slide, 0, 1);
		if (begin == null) {
			return null;
		}
		//	e1p1, e1p2 bottom of stair, p1a, p2a top of stair, e1p1 lower than e1p2
		
		//	find plane that bounds two edges with termCriteria
		Point3d[] termCritPoints = bndGen.getBoundary(edge1, begin[0], begin[1], termCriteria);
		if (termCritPoints == null) {
			return null;
		}

		double closestRoomDist = termCritPoints[0].distanceSquared(termCritPoints[3]);
		IEgressOccupiable otherRoom = null;
		LineSeg edge2 = new LineSeg(termCritPoints[3], termCritPoints[2]);

		//	<p1,p2,p3,p4>  p1-p2 is edge on edge1
		//	check if hits any odd room surfaces
		Collection<IEgressOccupiable> potRooms = getPotentialTouchingRooms(md, termCritPoints, options);
		for (IEgressOccupiable room2 : potRooms) {
			if (room2 == room1) {
				continue;
			}
			
			// Curved or non-planar faces are split into triangles so that each piece has a single
			// plane to end the stair against.
			for (IFace face : GeomUtil.explode(room2.getGeom().flatten().getLocalGeom(), IFace.class)) {
				List<? extends IPolygon> planarFaces;
				if (face instanceof IPolygon) {
					planarFaces = Arrays.asList((IPolygon)face);
				} else {
					planarFaces = GeomUtil.getTriangles(0, face);
				}
				for (IPolygon pg : planarFaces) {
					Plane3d plane = pg.getPlane(true);
					
					// The stair is regenerated with this face's plane as the end, which gives
					// where the stair would meet that face.
					ITermCriteria termCrit = new CustomTermCrit(plane);
					Point3d[] stairPoints = bndGen.getBoundary(edge1, begin[0], begin[1], termCrit);
					if (stairPoints == null) {
						continue;
					}
					Point3d p1 = stairPoints[0];
					Point3d p1a = stairPoints[3];
					Point3d p2a = stairPoints[2];
					
					//	if at least one point is not inside, consider it
					if (pg.classify(p2a, 1e-6).positive || pg.classify(p1a, 1e-6).positive) {
						double dist = p1.distanceSquared(p1a);
						// Zero-length results, such as a face plane through the starting edge, are
						// excluded. Because the tolerant comparison is less-or-equal, a later face
						// within 1e-6 of the current best replaces it.
						if (dist > 1e-6 && theUtil.le(dist, closestRoomDist, 1e-6)) {
							closestRoomDist = dist;
							otherRoom = room2;
							edge2 = new LineSeg(p1a, p2a);
						}
					}
				}
			}
		}
		
		assert edge2 != null;
		// The corridor keeps the full-extent boundary from the caller's criterion even when edge2
		// was moved to a closer room face. Door widths are left null.
		return new SearchResult(new EgressCorridor.CorridorGeom(edge1, edge2, null, null, null, termCritPoints), room1, otherRoom);
	}
	
	public static class SearchResult {
		public final EgressCorridor.CorridorGeom geom;
		public final IEgressOccupiable room1;
		/**
		 * other room or null
		 */
		public final IEgressOccupiable room2;
		
		public SearchResult(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
			this.geom = geom;
			this.room1 = room1;
			this.room2 = room2;
		}
	}
	
	/**
	 * Collects occupiable objects other than corridors whose spatial bounds touch the polygon in
	 * maxStairPoints within 1e-6. The identity set keeps each room once, in the order found.
	 */
	private static Collection<IEgressOccupiable> getPotentialTouchingRooms(MerlinData md, Point3d[] maxStairPoints, int options) {
		Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<>();
		
		ITest<AABox> test = new ITest<AABox>() {
			@Override
			public Containment test(AABox bounds) {
				return Inter3D.faceAABoxIsect(1e-6, bounds, maxStairPoints) ? Containment.INTERSECTS : Containment.OUTSIDE;
			}
		};
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				if (obj instanceof IEgressOccupiable && !(obj instanceof EgressCorridor)) {
					rooms.add((IEgressOccupiable)obj);
				}
			}
		};
		md.geomLocation.getLocator().find(test, result, options);
		return rooms;
	}
	
	/**
	 * @return collection of EdgeSeg sorted by closest segment first
	 */
	public static Collection<EdgeSeg> getValidStartingSegs(MerlinData md, Point3d p1, Point3d p2, double searchTolerance, int options) {
		// Every location near p1 is paired with every location near p2. Only pairs on the same
		// room and an equal edge give a segment, so the order follows distance from p1 first and
		// then from p2, and duplicates can occur.
		double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
		Collection<EdgeLoc> edgeLocs1 = getPotentialEdgeLocs(md, p1, searchTolerance, maxEdgeAngle, options);
		if (edgeLocs1.isEmpty()) {
			// The raw immutable empty list is returned, so callers must not add to it.
			return Collections.EMPTY_LIST;
		}
		Collection<EdgeLoc> edgeLocs2 = getPotentialEdgeLocs(md, p2, searchTolerance, maxEdgeAngle, options);
		if (edgeLocs2.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		
		Collection<EdgeSeg> validStartSegs = new ArrayList<>();
		for (EdgeLoc loc1 : edgeLocs1) {
			for (EdgeLoc loc2 : edgeLocs2) {
				LineSeg seg1 = loc1.edge;
				LineSeg seg2 = loc2.edge;
				//	check if same line
				if (loc1.room == loc2.room && seg1.equals(seg2, false)) {
					double t1 = seg1.getT(p1);
					double t2 = seg1.getT(p2);
					validStartSegs.add(new EdgeSeg(loc1.room, loc1.edge, t1, t2));
				}
			}
		}
		return validStartSegs;
	}
	
	/**
	 * Finds the corridor whose edges best match the two given point pairs.
	 */
	public static SearchResult findCorr(MerlinData md, Point3d p1e1, Point3d p2e1, Point3d p1e2, Point3d p2e2, double maxEdgeAngle, double searchTolerance, int options, Predicate<SearchResult> filter) {
		// Each starting segment found near the first point pair is combined with each one near the
		// second pair. Each combination goes through the two-interval findBoundaryCorr with slide
		// true and no door widths, and results that pass the filter are ranked.
		BiFunction<Point3d, Point3d, Collection<EdgeSeg>> getSegs = (e1, e2) -> getValidStartingSegs(md, e1, e2, searchTolerance, options);
		Collection<EdgeSeg> e1Segs = getSegs.apply(p1e1, p2e1);
		if (e1Segs.isEmpty()) {
			return null;
		}
		Collection<EdgeSeg> e2Segs = getSegs.apply(p1e2, p2e2);
		if (e2Segs.isEmpty()) {
			return null;
		}
		
		// A TreeSet drops any result the comparator rates equal to one already held, so ties on
		// error, room and edge status keep only the first.
		TreeSet<SearchResult> corrs = new TreeSet<>(getCorridorComp4Pt(p1e1, p2e1, p1e2, p2e2));
		for (EdgeSeg e1seg : e1Segs) {
			for (EdgeSeg e2seg : e2Segs) {
				EgressCorridor.CorridorGeom geom = findBoundaryCorr(e1seg.room, e1seg.edge, e1seg.t1, e1seg.t2, e2seg.room, e2seg.edge, e2seg.t1, e2seg.t2, null, null, maxEdgeAngle, true);
				if (geom != null) {
					SearchResult sr = new SearchResult(geom, e1seg.room, e2seg.room);
					if (filter.test(sr)) {
						corrs.add(sr);
					}
				}
			}
		}
		
		if (corrs.isEmpty()) {
			return null;
		} else {
			return corrs.first();
		}
	}
	
	/**
	 * Orders results by lowest total distance error. Ties are broken first in favor of results
	 * that join two different rooms, then in favor of results whose two edges are not equal.
	 */
	private static Comparator<SearchResult> getCorridorComp4Pt(Point3d p1e1, Point3d p2e1, Point3d p1e2, Point3d p2e2) {
		return new Comparator<SearchResult>() {
			@Override
			public int compare(SearchResult o1, SearchResult o2) {
				int comp = theUtil.compare(getError(o1.geom), getError(o2.geom), 1e-6);
				if (comp != 0) {
					return comp;
				}
				//	if same width, prefer other room exists
				boolean sameRoom1 = o1.room1 == o1.room2;
				boolean sameRoom2 = o2.room1 == o2.room2;
				if (sameRoom1 && !sameRoom2) {
					return 1;
				} else if (!sameRoom1 && sameRoom2) {
					return -1;
				}
				
				//	if still same room, prefer no degenerate edges
				boolean sameEdge1 = o1.geom.edge1.equals(o1.geom.edge2, true);
				boolean sameEdge2 = o2.geom.edge1.equals(o2.geom.edge2, true);
				if (sameEdge1 && !sameEdge2) {
					return 1;
				} else if (!sameEdge1 && sameEdge2) {
					return -1;
				}
				
				//	else same, so just pick one
				return 0;
			}

			// Decides which corridor edge belongs to the first point pair by which infinite line
			// lies closer to p1e1. It then adds the errors of both assignments.
			private double getError(EgressCorridor.CorridorGeom geom) {
				final Point3d[] e1 = new Point3d[] {geom.edge1.p1, geom.edge1.p2};
				final Point3d[] e2 = new Point3d[] {geom.edge2.p1, geom.edge2.p2};
				Point3d[] edge1 = null;
				Point3d[] edge2 = null;
				//	determine if corresponding edges match up, by shortest distance between edges
				if (Inter3D.distSqToNearestPtOnLine(e1[0], Util3D.vector(e1[0], e1[1]), p1e1) < Inter3D.distSqToNearestPtOnLine(e2[0], Util3D.vector(e2[0], e2[1]), p1e1)) {
					edge1 = e1;
					edge2 = e2;
				} else {
					edge1 = e2;
					edge2 = e1;
				}
				
				double error = 0;
				error += getError(edge1, p1e1, p2e1);
				error += getError(edge2, p1e2, p2e2);
				return error;
			}

			private double getError(Point3d[] edge, Point3d p1e, Point3d p2e) {
				//	could have flip flopped edges, use best flip orientation
				return Math.min(getError(p1e, edge[0]) + getError(p2e, edge[1]), getError(p1e, edge[1]) + getError(p2e, edge[0]));
			}
			
			private double getError(Point3d p1, Point3d p2) {
				return p1.distance(p2);
			}
		};
	}
	
	/**
	 * @param maxEdgeAngle max angle in radians
	 */
	public static SearchResult findCorr(MerlinData md, Point3d p1e1, Point3d p2e1, Point3d pe2, double maxEdgeAngle, double searchTolerance, boolean slide, int options, Predicate<SearchResult> corrTest) {
		Collection<EdgeSeg> startingSegs = getValidStartingSegs(md, p1e1, p2e1, searchTolerance, options);
		if (startingSegs.isEmpty()) {
			return null;
		}
		Collection<EdgeLoc> edgeLocs2 = getPotentialEdgeLocs(md, pe2, searchTolerance, maxEdgeAngle, options);
		if (edgeLocs2.isEmpty()) {
			return null;
		}
		
		//	find stair that is best fit to edges, ie. closest pt, width,
		TreeMap<EgressCorridor.CorridorGeom, SearchResult> stairs = new TreeMap<>(getCorridorComp2Pt(p1e1, p2e1, pe2));
		// The distance between the two points of the starting pair is the greatest width allowed
		// at both ends of the strut.
		double nMaxWidth = p1e1.distance(p2e1);
		for (EdgeSeg startSeg : startingSegs) {
			for (EdgeLoc edgeLoc2 : edgeLocs2) {
				EgressCorridor.CorridorGeom stair = findBoundaryCorr(startSeg.room, startSeg.edge, startSeg.t1, startSeg.t2, edgeLoc2.room, edgeLoc2.edge, null, null, nMaxWidth, maxEdgeAngle, slide);
				if (stair != null) {
					SearchResult sr = new SearchResult(stair, startSeg.room, edgeLoc2.room);
					//	check if valid stair
					if (corrTest.test(sr)) {
						stairs.put(stair, sr);
					}
				}
			}
		}
		
		if (stairs.isEmpty()) {
			return null;
		} else {
			// The entry with the lowest error is returned.
			return stairs.firstEntry().getValue();
		}
	}
	
	private static Comparator<EgressCorridor.CorridorGeom> getCorridorComp2Pt(Point3d p1e1, Point3d p2e1, Point3d pe2) {
		return new Comparator<EgressCorridor.CorridorGeom>() {
			@Override
			public int compare(EgressCorridor.CorridorGeom o1, EgressCorridor.CorridorGeom o2) {
				return Double.compare(getError(o1), getError(o2));
			}

			// The edge nearer to p1e1 by segment distance is matched to the point pair. The error
			// is the endpoint mismatch, plus pe2's distance from the other edge, plus the
			// difference in edge lengths. For example, exact endpoints, pe2 0.5 away and lengths
			// 2.0 and 1.6 give 0.9.
			private double getError(EgressCorridor.CorridorGeom geom) {
				LineSeg completeEdge = null;
				LineSeg incompleteEdge = null;
				
				//	determine if corresponding edges match up, by shortest distance between edges
				if (Inter3D.distSqToNearestPtOnLineSeg(geom.edge1.p1, geom.edge1.p2, p1e1) < Inter3D.distSqToNearestPtOnLineSeg(geom.edge2.p1, geom.edge2.p2, p1e1)) {
					completeEdge = geom.edge1;
					incompleteEdge = geom.edge2;
				} else {
					completeEdge = geom.edge2;
					incompleteEdge = geom.edge1;
				}
				
				double error = 0;
				//	could have flip flopped edges, so use best flip orientation
				error += Math.min(getError(p1e1, completeEdge.p1) + getError(p2e1, completeEdge.p2), getError(p1e1, completeEdge.p2) + getError(p2e1, completeEdge.p1));
				//	add dist between door and incomplete edge
				error += Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(incompleteEdge.p1, incompleteEdge.p2, pe2));
				//	add diff in edge lengths
				error += Math.abs(completeEdge.length() - incompleteEdge.length());
				return error;
			}
			
			private double getError(Point3d p1, Point3d p2) {
				return p1.distance(p2);
			}
		};
	}
	
	/**
	 * @param maxEdgeAngle max angle in radians
	 */
	public static SearchResult findCorr(MerlinData md, Point3d loc1, Point3d loc2, UnitDouble maxWidth, double maxEdgeAngle, double searchTolerance, boolean slide, int options, Predicate<SearchResult> corrTest) {
		double searchDist = searchTolerance;
		Collection<EdgeLoc> edgeLocs1 = getPotentialEdgeLocs(md, loc1, searchDist, maxEdgeAngle, options);
		if (edgeLocs1.isEmpty()) {
			return null;
		}
		Collection<EdgeLoc> edgeLocs2 = getPotentialEdgeLocs(md, loc2, searchDist, maxEdgeAngle, options);
		if (edgeLocs2.isEmpty()) {
			return null;
		}
		
		double nMaxWidth = maxWidth.getValue(Geometry.LENGTH_UNIT);
		// Combinations are tried in distance order, and the first one that passes corrTest is
		// returned without comparing the rest.
		for (EdgeLoc edgeLoc1 : edgeLocs1) {
			for (EdgeLoc edgeLoc2 : edgeLocs2) {
				// The width is measured from edgeLoc1.t along the edge in parameter units, and the
				// same length in model units limits the strut.
				double widtht = nMaxWidth / edgeLoc1.edge.length();
				double t1 = edgeLoc1.t;
				double t2 = t1 + widtht;
				EgressCorridor.CorridorGeom stair = findBoundaryCorr(edgeLoc1.room, edgeLoc1.edge, t1, t2, edgeLoc2.room, edgeLoc2.edge, null, null, nMaxWidth, maxEdgeAngle, slide);
				if (stair != null) {
					SearchResult sr = new SearchResult(stair, edgeLoc1.room, edgeLoc2.room);
					//	check if valid stair
					if (corrTest.test(sr)) {
						return sr;
					}
				}
			}
		}
		
		return null;
	}
	
	public static Point3d[] getBeginningStairPointsFromMid(LineSeg edge1, double edgeT, double width, boolean slide, double minEdgeT, double maxEdgeT) {
		// Converts half the width into edge parameter units. For example, a width of 2 on an edge
		// of length 8 gives 0.125, so edgeT 0.5 becomes 0.375..0.625 before clipping to
		// minEdgeT..maxEdgeT.
		double halfWidT = width * 0.5 / edge1.length();
		double t1 = edgeT - halfWidT;
		double t2 = edgeT + halfWidT;
		double[] ts = Geometry.getEdgeSegment(edge1, t1, t2, minEdgeT, maxEdgeT, 0, slide);
		return getPoints(edge1, ts);
	}
	
	private static Point3d[] getBeginningStairPointsFromSide(LineSeg edge1, double edgeT, double width, boolean slide) {
		// The interval starts at edgeT and runs one full width toward larger parameters, clipped
		// to 0..1.
		double widtht = width / edge1.length();
		double t1 = edgeT;
		double t2 = edgeT + widtht;
		double[] ts = Geometry.getEdgeSegment(edge1, t1, t2, 0, 1, 0, slide);
		return getPoints(edge1, ts);
	}

	/**
	 * Passes null through. Otherwise it evaluates the edge once for each parameter, in the same
	 * order.
	 */
	private static Point3d[] getPoints(LineSeg edge, double[] ts) {
		if (ts == null) {
			return null;
		}
		Point3d[] points = new Point3d[ts.length];
		for (int m=0; m<ts.length; ++m) {
			points[m] = edge.evaluate(ts[m]);
		}
		return points;
	}
	
	public static Point3d[] getBeginningPointsFromSide(MerlinData md, Point3d p, double width, boolean slide, int options) {
		double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
		// A tolerance of 1e-6 means p must lie essentially on a room edge. The first edge in
		// distance order that yields points wins.
		Collection<EdgeLoc> locs = getPotentialEdgeLocs(md, p, 1e-6, maxEdgeAngle, options);
		for (EdgeLoc loc : locs) {
			Point3d[] points = getBeginningStairPointsFromSide(loc.edge, loc.t, width, slide);
			if (points != null) {
				return points;
			}
		}
		return null;
	}

	/**
	 * Extends a starting segment perpendicular to its edge in plan, rising or falling by the slope
	 * given as rise per unit of horizontal run.
	 */
	public static class SlopedBoundaryGen implements IBoundaryGen {
		private final double d_slope;
		
		public SlopedBoundaryGen(double slope) {
			d_slope = slope;
		}

		@Override
		public Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2, ITermCriteria termCriteria) {
			Vector3d stairDir = getDir(edge1);
			//	find plane at end that ends stair
			Plane3d termPlane = termCriteria.getTermPlane(e1p1, e1p2, stairDir);
			
			//	check if stair is valid, ie. end plane is parallel to the edge
			if (!Util3D.areParallel(termPlane, Util3D.vector(edge1.p1, edge1.p2), 1e-6)) {
				return null;
			}
			
			//	find edge on endPlane (p1a,p2a)
			Point3d p1a = Inter3D.rayPlaneIntersection(e1p1, stairDir, termPlane, 1e-6);
			Point3d p2a = Inter3D.rayPlaneIntersection(e1p2, stairDir, termPlane, 1e-6);
			
			// Corner order is {e1p2, e1p1, p1a, p2a}. If either ray has no intersection with the
			// plane, the result is null.
			return (p1a != null && p2a != null) ? new Point3d[] {e1p2, e1p1, p1a, p2a} : null;
		}

		private Vector3d getDir(LineSeg edge1) {
			Vector3d edgeDir = Util3D.vector(edge1.p1, edge1.p2);
			// Turns the plan direction of the edge a quarter turn clockwise. For example, an edge
			// along +x gives (0,-1,0), and a slope of 0.5 then makes (0,-1,0.5), which is left
			// unnormalized so that its horizontal part has unit length.
			Vector3d stairDir = new Vector3d(edgeDir.y, -edgeDir.x, 0);
			stairDir.normalize();
			stairDir.z = d_slope;
			return stairDir;
		}
	}

	/**
	 * Decides where a stair ends by giving the plane it must reach from the start segment p1..p2.
	 */
	public static interface ITermCriteria {
		/**
		 * @param stairDir not normalized, stair direction vector used to construct boundary such as should be used to project p1 to plane
		 */
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir);
	}
	
	/**
	 * @param angle slope angle measured from the horizontal
	 */
	public static IBoundaryGen getSlopedBoundaryGenDeg(UnitDouble angle) {
		double angleRad = angle.getValue(SI.RADIAN);
		
		// Turns the slope angle into rise per unit run. For example, 30 degrees gives about 0.577.
		double slope = Math.tan(angleRad);
		return new SlopedBoundaryGen(slope);
	}
	
	public static class RiseTermCrit implements ITermCriteria {
		public final double d_rise;
		
		/**
		 * @param maxRise rise to use
		 */
		public RiseTermCrit(double maxRise) {
			assert maxRise > 0;
			d_rise = maxRise;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equality compares the exact double value.
			return obj instanceof RiseTermCrit && d_rise == ((RiseTermCrit)obj).d_rise;
		}

		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir) {
			// A downward direction puts the plane below p1 and an upward one puts it above. For
			// example, p1.z=3, rise 2 and a negative z give the horizontal plane z=1.
			double endZ = stairDir.z < 0 ? p1.z - d_rise : p1.z + d_rise;
			return new Plane3d(0,0,1,-endZ);
		}
	}
	
	public static class RunTermCrit implements ITermCriteria {
		public final double d_maxRun;
		
		/**
		 * @param maxRun run to use
		 */
		public RunTermCrit(double maxRun) {
			assert maxRun > 0;
			d_maxRun = maxRun;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof RunTermCrit && d_maxRun == ((RunTermCrit)obj).d_maxRun;
		}

		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir) {
			// Only the horizontal part of the direction is kept, so the end plane is vertical and
			// lies d_maxRun away from p1 measured in plan.
			Vector3d planeDirN = new Vector3d(stairDir.x, stairDir.y, 0);
			planeDirN.normalize();
			Vector3d planeOffset = Util3D.scale(planeDirN, d_maxRun);
			Point3d pOnPlane = Util3D.add(p1, planeOffset);
			return new Plane3d(planeDirN, pOnPlane);
		}
	}
	
	public static class LengthTermCrit implements ITermCriteria {
		public final double d_maxLength;
		
		/**
		 * @param maxLength length to use
		 */
		public LengthTermCrit(double maxLength) {
			assert maxLength > 0;
			d_maxLength = maxLength;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof LengthTermCrit && d_maxLength == ((LengthTermCrit)obj).d_maxLength;
		}

		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir) {
			// The full sloped direction is normalized, so the end plane is perpendicular to the
			// stair and d_maxLength is measured along the slope from p1.
			Vector3d stairDirN = new Vector3d(stairDir);
			stairDirN.normalize();
			Vector3d planeOffset = Util3D.scale(stairDirN, d_maxLength);
			Point3d pOnPlane = Util3D.add(p1, planeOffset);
			return new Plane3d(stairDirN, pOnPlane);
		}
	}
	
	public static class CustomTermCrit implements ITermCriteria {
		public final Plane3d d_plane;
		
		/**
		 * @param plane terminating plane to use
		 */
		public CustomTermCrit(Plane3d plane) {
			d_plane = plane;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof CustomTermCrit && d_plane.equals(((CustomTermCrit)obj).d_plane);
		}

		/**
		 * Ignores the start points and direction and always returns the fixed plane.
		 * findBoundaryCorr uses this to end a stair against a neighboring room's face.
		 */
		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir) {
			return d_plane;
		}
	}
}
