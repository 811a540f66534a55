/*
 * Static geometry helpers that convert between representations: meshes, triangles, planar and
 * curved faces and curves go into NMT Models as edges and polygon faces, and NMT faces come back
 * as polygons, AWT Areas or line segments. Room lookup sends a point or ray to the MerlinData
 * geometry locator and keeps the nearest IEgressOccupiable face hit. Material, colour and opacity
 * are read and written run by run over uniform primitive properties; NonUniformColor and
 * NonUniformOpacity carry the original properties so a mixed value can be written back unchanged.
 * ACircleGeometry and its handles build and edit circles placed on room faces.
 */
package merlin.geom;

import common.geom.Trig;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.material.TexMappers;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class GeomUtil {
	
	/**
	 * Straight-line Euclidean distance, computed from the three coordinate differences.
	 */
	public static double dist(Tuple3d a, Tuple3d b) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double dz = b.z - a.z;
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}
	
	/**
	 * Float-tuple variant. Each difference is computed in float and then widened to double for the
	 * squaring and square root.
	 */
	public static double dist(Tuple3f a, Tuple3f b) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double dz = b.z - a.z;
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}
	
	/**
	 * The tolerance is inclusive, so two points exactly tol apart still count as the same point.
	 */
	public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol) {
		return dist(pt1, pt2) <= tol;
	}
	
	public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol) {
		return dist(pt1, pt2) <= tol;
	}
	
	/**
	 * Each component is drawn from [-0.5, 0.5). The loop rejects only the exact zero vector, so
	 * the result is never zero-length but is not normalized.
	 */
	public static Vector2d randomVec(Random rand) {
		double x = 0.0, y = 0.0;
		while (x == 0.0 && y == 0.0) {
			x = rand.nextDouble() - 0.5;
			y = rand.nextDouble() - 0.5;
		}
		return new Vector2d(x, y);
	}
	
	/**
	 * Starts from the point at parameter 0.5 of the first boundary curve, which lies on the
	 * boundary. It casts up to ten random lines through that point and trims each to the polygon,
	 * then returns the middle of the first interval with real length. For example, a trimmed
	 * interval [0.2, 0.6] gives t = 0.4 along the line. If every line yields only degenerate
	 * intervals, it falls back to the boundary point. An empty boundary list returns null.
	 */
	public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol) {
		if (poly.isEmpty()) return null;
		Point2d startPoint = poly.get(0).get(0.5);
		// A fixed seed makes the chosen interior point repeatable for the same polygon.
		Random rand = new Random(0);
		for (int f = 0; f < 10; f++) {
			Vector2d rvec = randomVec(rand);
			List<double[]> trimmed = Inter2D.trimLineToPoly(poly, startPoint, rvec, tol);
			for (double[] seg : trimmed) {
				// Skips intervals whose two parameters theUtil.eq treats as equal under tol,
				// because their midpoint would sit on the boundary.
				if (theUtil.eq(seg[0], seg[1], tol)) continue;
				double midt = (seg[0] + seg[1]) * 0.5;
				return Util2D.linePoint(startPoint, rvec, midt);
			}
		}
		return startPoint;
	}
	
	/**
	 * Reads mesh.indices in fixed strides chosen by primtype. Case 1 consumes index pairs and adds
	 * edges, case 2 consumes triples and case 3 consumes quadruples, adding planar polygon faces.
	 * The index count must be a multiple of the stride, or the reads run past the array. Any other
	 * primtype returns false without touching the model. Only face additions affect the result,
	 * which is the AND of every addPolygonFace call; edge additions are not checked.
	 */
	public static boolean addToModel(Model model, int groupid, Mesh mesh) {
		boolean result = true;
		switch (mesh.primtype) {
		case 1:
			for (int j = 0; j < mesh.indices.length; ) {
				Point3d p1 = mesh.vertices[mesh.indices[j++]];
				Point3d p2 = mesh.vertices[mesh.indices[j++]]; 
				model.addEdge(groupid, new LineSeg3D(p1, p2));
			}
			break;
		case 2:
			for (int j = 0; j < mesh.indices.length; ) {
				Point3d p1 = mesh.vertices[mesh.indices[j++]];
				Point3d p2 = mesh.vertices[mesh.indices[j++]]; 
				Point3d p3 = mesh.vertices[mesh.indices[j++]]; 
				result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3), 
				                               new Point3d[] {p1, p2, p3});
			}
			break;
		case 3:
			for (int j = 0; j < mesh.indices.length; ) {
				Point3d p1 = mesh.vertices[mesh.indices[j++]];
				Point3d p2 = mesh.vertices[mesh.indices[j++]]; 
				Point3d p3 = mesh.vertices[mesh.indices[j++]]; 
				Point3d p4 = mesh.vertices[mesh.indices[j++]]; 
				result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3, p4), 
				                               new Point3d[] {p1, p2, p3, p4});
			}
			break;
		default:
			return false;
		}
		return result;
	}
	
	/** Add a planar NMT face bounded by the given curves to a model. */
	public static boolean addFaceToModel(Model model, int groupid, Plane3d plane,
			                             Collection<? extends IParametric3D> boundary) {
		return model.addFace(groupid, plane, boundary);
	}
	
	/** Add a counter-clockwise NMT face to a model. */
	public static boolean addFaceToModel(IFace face, Model model, int groupid, 
			                             double edgeError, double faceError) {
		return addFaceToModel(face, true, model, groupid, edgeError, faceError);
	}
	
	/**
	 * Three strategies are used. A Triangle is added directly. A planar face is converted to a
	 * polygon and its loops become line-segment boundary curves. Any other face is triangulated,
	 * and each triangle is added as its own polygon face. ccw selects which side's winding is used
	 * for the plane and vertex order.
	 */
	@SuppressWarnings("unchecked")
	public static boolean addFaceToModel(IFace face, boolean ccw,
	                                     Model model, int groupid, double edgeError, double faceError) {
		if (face instanceof Triangle) {
			Triangle tri = (Triangle)face;
			Plane3d plane = new Plane3d(ccw, tri.p1, tri.p2, tri.p3);
			if (ccw) {
				return model.addPolygonFace(groupid, plane, new Point3d[] {tri.p1, tri.p2, tri.p3});
			} else {
				// Reversing the vertex order flips the winding, so the face matches the clockwise
				// plane built above.
				return model.addPolygonFace(groupid, plane, new Point3d[] {tri.p3, tri.p2, tri.p1});
			}
		} else if (face instanceof IPlanarFace) {
			IPolygon poly = ((IPlanarFace)face).toPoly(edgeError);
			Plane3d plane = poly.getPlane(ccw);
			// Each loop becomes a closed chain of segments. Repeated consecutive points are
			// skipped, so no zero-length edge reaches the model.
			Point3d[][] loops = PolyUtil.getLoops(poly, false);
			List<LineSeg3D> curves = new ArrayList<LineSeg3D>();
			for (Point3d[] loop : loops) {
				if (loop.length == 0) continue;
				if (ccw) {
					for (int j = 0; j < loop.length; j++) {
						Point3d p1 = loop[j];
						// The modulo wraps the last point back to the first. For loop A,B,C this
						// gives A→B, B→C and C→A.
						Point3d p2 = loop[(j+1) % loop.length];
						if (p1.equals(p2)) continue; //skip degenerate edge
						curves.add(new LineSeg3D(p1, p2));
					}
				} else {
					// walk the loop in reverse order
					Point3d p1 = loop[0];
					// For loop A,B,C the reverse walk produces A→C, C→B and B→A. This closes the
					// same loop with the opposite orientation.
					for (int j = loop.length-1; j >= 0; j--) {
						Point3d p2 = loop[j];
						if (!p1.equals(p2)) { //skip degenerate edge
							curves.add(new LineSeg3D(p1, p2));
						}
						p1 = p2;
					}
				}
			}
			return model.addFace(groupid, plane, curves);
		} else {
			boolean result = true;
			Pair<Mesh,Boolean> triResult = face.triangulate(faceError, ccw);
			Mesh triangles = triResult.v1;
			// tccw reports the winding triangulate actually produced. It is used instead of the
			// requested ccw.
			boolean tccw = triResult.v2;
			/* NOTE: triangles in this case may not be in the same winding as either the face side we want
			 * OR that which was passed to face::triangulate.
			 */
			//resort so that plane is CCW 
			TriFunction<Point3d,Point3d,Point3d,Boolean> addTri;
			// Both branches hand addPolygonFace a CCW plane with matching vertex order. Triangles
			// reported as clockwise are reversed to p3,p2,p1 before the plane is built.
			if (tccw) {
				addTri = (p1,p2,p3)->{
					Plane3d plane = new Plane3d(true,p1,p2,p3);
					return model.addPolygonFace(groupid, plane, new Point3d[] {p1, p2, p3});
				};	
			} else {
				addTri = (p1,p2,p3)->{
					Plane3d plane = new Plane3d(true,p3,p2,p1);
					return model.addPolygonFace(groupid, plane, new Point3d[] {p3, p2, p1});
				};				
			}
			for (int j = 0; j < triangles.indices.length; ) {
				Point3d p1 = triangles.vertices[triangles.indices[j++]];
				Point3d p2 = triangles.vertices[triangles.indices[j++]]; 
				Point3d p3 = triangles.vertices[triangles.indices[j++]]; 
				result &= addTri.apply(p1,p2,p3);
			}
			return result;
		}
	}
	
	/** Add a curve to a model as NMT linear edges. */
	public static void addCurveToModel(ICurve curve, Model model, int groupid, double edgeError) {
		if (curve instanceof LineSeg) {
			LineSeg ls = (LineSeg)curve;
			model.addEdge(groupid, new LineSeg3D(ls.p1, ls.p2));
		} else {
			// first get line segments
			Mesh mesh = curve.getSegments(edgeError);		
			for (int j = 0; j < mesh.indices.length; ) {
				Point3d p1 = mesh.vertices[mesh.indices[j++]];
				Point3d p2 = mesh.vertices[mesh.indices[j++]]; 
				model.addEdge(groupid, new LineSeg3D(p1, p2));
			}
		}
	}

	/**
	 * Convert faces of NMT model to GEOM polygons/triangles.
	 * @param model [IN] model from which to extract faces
	 * @param groupid [IN] groupid used to filter faces, or null for all
	 * @return list of GEOM polygons/triangles
	 */
	public static List<IFace> extractFaces(Model model, Integer groupid) {
		List<IFace> faces = new ArrayList<IFace>();
		for (Face face : model.getFaces()) {
			// A null groupid disables the group filter. Faces that toGeomFace cannot convert are
			// dropped rather than added as null.
			if (groupid != null && !face.partOfGroup(groupid)) continue;
			IFace gface = toGeomFace(face);
			if (gface != null) {
				faces.add(gface);
			}
		}
		return faces;
	}
	
	/**
	 * Each loop point is the first vertex of its edge use, taken in loop order. Loops with fewer
	 * than three edge uses cannot bound an area and are skipped. If no loop survives, null is
	 * returned so callers can ignore the face. Any surviving inner loops are passed along with the
	 * outer loop to PolyUtil.newPoly.
	 */
	public static IFace toGeomFace(Face face) {
		List<Point3d[]> loops = new ArrayList<>(face.edgeLoops.size());
		for (FaceLoop loop : face.edgeLoops) {
			if (loop.edges.size() < 3) continue;
			Point3d[] points = new Point3d[loop.edges.size()];
			for (int j = 0; j < loop.edges.size(); j++) {
				EdgeUse eu = loop.edges.get(j);
				points[j] = eu.v1().loc;
			}
			loops.add(points);
		}
		if (loops.isEmpty()) return null;
		return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
	}
	
	public static ICurve toGeomCurve(EdgeUse eu) {
		return toGeomCurve(eu.curve());
	}
	
	/**
	 * The curve's endpoints are taken at parameters 0 and 1. Non-linear curves trip the assertion
	 * and yield null when assertions are disabled.
	 */
	public static ICurve toGeomCurve(IParametric3D curve) {
		if (curve.isLinear()) {
			return new LineSeg(curve.get(0), curve.get(1));
		} else {
			assert(false); // only linear curves are supported
			return null;
		}	
	}
	
	/** Apply matrix transformation to all NMT geometry within a copy of a model.
	 * @return the transformed copy of the model
	 */
	public static Model transform(Model model, ITransform xform, Matrix4d matrix) {
		// The input model is left unchanged. Only the clone is transformed and then passed through
		// RoomUtil.ensureProperFaceOrient before being returned.
		Model mclone = model.clone();
		mclone.transform(xform, matrix);
		RoomUtil.ensureProperFaceOrient(mclone);
		return mclone;
	}
	
	public static List<? extends IPolygon> toPolys(IFace face, double error) {
		// Polygons pass through as a one-element list. Other faces are converted to triangles
		// within the given error.
		if (face instanceof IPolygon) {
			return Arrays.asList(new IPolygon[] { (IPolygon)face });
		} else {
			return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(error, face);
		}
	}
	
	/** Convert a (planar) NMT Face to a java.awt.Area. NOTE: returned shape uses DOUBLE floats, and NOT absolute coords. */
	public static Area toArea(Face face) {
		return toArea(face, face.plane);
	}
	
	/** Convert a (planar) NMT Face to a java.awt.Area. NOTE: returned shape uses DOUBLE floats, and NOT absolute coords. */
	public static Area toArea(Face face, Plane3d projPlane) {
		Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops) {
			List<IParametric2D> subPath = new ArrayList<IParametric2D>();
			for (EdgeUse eu : loop.edges) {
				subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
			}
			ShapeUtil.appendAsSubPath(path, subPath);
		}
		return new Area(path);
	}
	
	/** Convert 2D vector to 3D */
	public static Vector3d to3d(Vector2d v, boolean normalize) {
		// The z component is set to 0. A zero-length vector is left as zero instead of being
		// divided by zero into NaN.
		Vector3d result = new Vector3d(v.x, v.y, 0);
		if (normalize) {
			double lsq = result.lengthSquared();
			if (lsq > 0.0) {
				result.scale(1.0 / Math.sqrt(lsq));
			}
		}
		return result;
	}
	
	/** Convert 3D vector to 2D */
	public static Vector2d to2d(Vector3d v, boolean normalize) {
		// The z component is dropped before normalizing. A vector along z therefore becomes zero
		// and is returned unscaled.
		Vector2d result = new Vector2d(v.x, v.y);
		if (normalize) {
			double lsq = result.lengthSquared();
			if (lsq > 0.0) {
				result.scale(1.0 / Math.sqrt(lsq));
			}
		}
		return result;
	}
	
	/**
	 * Result of a room search. It holds the room whose face was hit, that face's normal and the
	 * hit point. getPlane builds the plane through the hit point with that normal.
	 */
	public static class FindResult {
		public final IEgressOccupiable room;
		public final Vector3d faceNormal;
		public final Point3d p;
		
		public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p) {
			this.room = room;
			this.faceNormal = faceNormal;
			this.p = p;
		}
		
		public Plane3d getPlane() {
			return new Plane3d(faceNormal, p);
		}
	}
	
	/**
	 * Locates room containing a point in Z-up space.
	 * @param md MerlinData model
	 * @param loc 3D location
	 * @param options options for location geom node finder
	 * @return FindResult object
	 */
	public static FindResult findRoom(MerlinData md, Point3d loc, int options) {
		FindResult closestResult = null;
		double closestDistSq = Double.MAX_VALUE;
		
		PointGeomFinder<IEgressOccupiable> test = new PointGeomFinder<>(loc, 1e-06, IEgressOccupiable.class);
		md.geomLocation.getLocator().find(test.test, test.result, options);

		for (Map.Entry<IEgressOccupiable, IsectInfo> entry : test.getResults().entrySet()) {
			IGeom geom = entry.getKey().getGeom().flatten().getLocalGeom();
			for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class)) {
				for (IPolygon poly : getPolys(face, 0)) {
					Point3d nearp = poly.project(loc);
					double distsq = nearp.distanceSquared(loc);
					if (distsq < closestDistSq && poly.classify(nearp, 1e-06).positive) {
						closestDistSq = distsq;
						closestResult = new FindResult(entry.getKey(), poly.getNormal(true), nearp);
					}
				}
			}
		}
		return closestResult;
	}
	
	/**
	 * Locates nearest room hit by the ray from rayBegin to rayEnd in Z-up space.
	 * @param md MerlinData model
	 * @param rayBegin ray origin
	 * @param rayEnd ray endpoint
	 * @param options options for location geom node finder
	 * @return FindResult object, or null if none
	 */
	public static FindResult findRoom(MerlinData md, Point3d rayBegin, Point3d rayEnd, int options) {
		// Uses a no-op progress check, so this search cannot be cancelled through
		// validateProgress.
		return findRoom(md, () -> {}, rayBegin, rayEnd, options);
	}
	
	/**
	 * Locates nearest room hit by the ray from rayBegin to rayEnd in Z-up space.
	 * @param md MerlinData model
	 * @param rayBegin ray origin
	 * @param rayEnd ray endpoint
	 * @param options options for location geom node finder
	 * @return FindResult object, or null if none
	 */
	public static FindResult findRoom(MerlinData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options) {
		Collection<FindResult> result = findRooms(md, validateProgress, rayBegin, rayEnd, options);
		// Returns the first of any equally nearest hits, or null when the ray hits nothing.
		return result.isEmpty() ? null : result.iterator().next();
	}
	
	/**
	 * Locates nearest rooms hit by the ray from rayBegin to rayEnd in Z-up space.
	 * @param md MerlinData model
	 * @param rayBegin ray origin
	 * @param rayEnd ray endpoint
	 * @param options options for location geom node finder
	 * @return nearest FindResult objects, or an empty collection if none
	 */
	public static Collection<FindResult> findRooms(MerlinData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options) {
		// The direction is the full vector from rayBegin to rayEnd. With maxT = 1 the search
		// therefore ends exactly at rayEnd.
		Vector3d dir = Util3D.vector(rayBegin, rayEnd);
		return findRooms(md, validateProgress, rayBegin, dir, 1.0, options);
	}
	
	/**
	 * Finds candidate rooms with an AABox test, then picks faces in each room along the ray. It
	 * returns every face hit tied for the smallest distance from the ray origin. validateProgress
	 * runs before each room and each face hit, so it can abort the search by throwing
	 * CancellationException.
	 */
	public static Collection<FindResult> findRooms(MerlinData md, Runnable validateProgress, Point3d rayBegin, Vector3d rayDir, double maxT, int options) {
		ITest<AABox> test;
		// A zero direction or zero length turns the query into a point test. It casts a ray of
		// length 2·tol along VEC3D_ZNEG, starting tol above the point along z, so faces within
		// about tol of the point are picked. rayBegin is copied first so the caller's point is not
		// moved.
		if (rayDir.lengthSquared() == 0.0 || maxT == 0.0) {
			//point test
			test = new AABoxTest(new AABox(rayBegin), 1e-06);
			double tol = 1e-06;
			rayBegin = new Point3d(rayBegin);
			rayBegin.z += tol;
			rayDir = GeomConstants.VEC3D_ZNEG;
			maxT = 2.0 * tol;
		} else {
			//ray test
			test = new RayAABoxTest(rayBegin, rayDir, maxT, 1e-06);
			rayDir = new Vector3d(rayDir);
			double rayLen = Util3D.safeNormalize(rayDir, 0.0);
			maxT *= rayLen;
		}
		
		Collection<IEgressOccupiable> rooms = md.geomLocation.getLocator().find(test, IEgressOccupiable.class, options);
		if (rooms.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<FindResult> closestResult = new ArrayList<>();
		// The distance is held in a one-element array because the anonymous collector cannot
		// assign to a captured local variable.
		double[] closestDistSq = new double[1];
		closestDistSq[0] = Double.MAX_VALUE;
		final Point3d rayOrigin = rayBegin;
		IIsectCollector isectCollector = new IIsectCollector(){
			@Override
			public void validate() throws CancellationException {
				validateProgress.run();
			}
			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
			}

			public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
			}

			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
							Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps) {
				// Hits without a normal supplier are ignored, since FindResult needs a face
				// normal.
				if (getNormal == null) {
					return;
				}
				validateProgress.run();
				double distSq = p.distanceSquared(rayOrigin);
				// Squared distances within 1e-12 count as ties. A strictly nearer hit clears
				// earlier results, and both nearer and tied hits are kept, so several rooms
				// sharing a face can all be returned.
				int compare = theUtil.compare(distSq, closestDistSq[0], 1e-12);
				if (compare < 0) {
					closestResult.clear();
					closestDistSq[0] = distSq;
				}
				if (compare <= 0) {
					closestResult.add(new FindResult((IEgressOccupiable)obj, getNormal.get(), p));
				}
			}};
		
		IIsectFilter isectFilter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE);
		for (final IEgressOccupiable room : rooms) {
			validateProgress.run();
			room.pickPoints(isectCollector, isectFilter, rayBegin, rayDir, maxT, test);
		}
		
		return closestResult;
	}
	
	/**
	 * Polygons are kept as they are. Other faces are broken into triangles at the given face error
	 * so that project and classify can be applied to them.
	 */
	private static Collection<? extends IPolygon> getPolys(IFace face, double faceError) {
		if (face instanceof IPolygon) {
			return Collections.singleton((IPolygon)face);
		} else {
			return thunderheadeng.geometry.objs.GeomUtil.getTriangles(faceError, face);
		}
	}
	
	/**
	 * Only the horizontal component toward the target is used, with z set to 0. The angle is
	 * measured from OccProfile.INIT_ORIENT_REF and wrapped in Geometry.ANGLE_UNIT.
	 */
	public static UnitDouble getOccOrient(Point3d loc, Point3d target) {
		Vector3d towardsTarget = new Vector3d(target.x - loc.x, target.y - loc.y, 0);
		double angle = Trig.angle(OccProfile.INIT_ORIENT_REF, towardsTarget);
		return new UnitDouble(angle, Geometry.ANGLE_UNIT);
	}
	
	/** Set of DEPENDENT properties for BIM/CAD geometry */
	public static final Set<Object> CAD_GEOM_PROPS = Sets.fromArrayHS(	
			MerlinData.MATERIAL,
			MerlinData.COLOR,
			MerlinData.OPACITY
		 );
	
	/**
	 * Walks the primitives in runs, using getUniformCount to jump over primitives that share the
	 * same properties. This relies on each run being at least one primitive long so that offset
	 * advances. MATERIAL returns one material per primitive. COLOR and OPACITY return a single
	 * value when every run agrees, and a NonUniform wrapper holding propsSrc when the runs differ.
	 * Properties not listed in CAD_GEOM_PROPS return ICompElement.NOT_SUPPORTED.
	 */
	public static Object getCadGeomProp(IGeomNode geom, IPropsSrc propsSrc, Object property) {
		if (property == MerlinData.MATERIAL) {
			int numPrims = geom.getNumPrims(7);
			IMaterial[] mats = new IMaterial[numPrims];
			int offset = 0;
			while (offset < numPrims) {
				IMaterial pmat = propsSrc.get(offset).getMaterial();
				int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
				Arrays.fill(mats, offset, offset + ucount, pmat);
				offset += ucount;
			}
			return mats;			
		} else if (property == MerlinData.COLOR) {
			int numPrims = geom.getNumPrims(7);
			// With no primitives, the method reports white as the colour.
			if (numPrims == 0) return Color.WHITE;
			
			Color c = null;
			int offset = 0;
			while (offset < numPrims) {
				Color pc = propsSrc.get(offset).getColor();
				
				//TODO: alpha now comes solely from OPACITY

				pc = new Color(pc.getRed(), pc.getGreen(), pc.getBlue(), 255);
				// Colours are compared after their alpha is forced to 255, so runs that differ
				// only in transparency still count as one uniform colour.
				if (c == null) {
					c = pc;
				} else if (!c.equals(pc)) {
					// The first colour found is kept as the visible value. setCadGeomProp
					// recognises the wrapper and restores the original properties.
					return new NonUniformColor(c, propsSrc);
				} 
				int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
				offset += ucount;
			}
			return c;
		} else if (property == MerlinData.OPACITY) {
			int numPrims = geom.getNumPrims(7);
			// With no primitives, the method reports zero opacity.
			if (numPrims == 0) return new Opacity(0f);
			
			Float alpha = null;
			int offset = 0;
			while (offset < numPrims) {
				Color c = propsSrc.get(offset).getColor();	
				// Alpha is scaled to 0..1; an alpha of 255 gives 1.0, and 128 gives about 0.502.
				// Values must match exactly (tolerance 0) to count as uniform.
				final float pAlpha = c.getAlpha() / 255f;
				if (alpha == null) {
					alpha = pAlpha;
				} else if (!theUtil.eq(alpha.floatValue(), pAlpha, 0)) {
					return new NonUniformOpacity(propsSrc);
				} 
				int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
				offset += ucount;
			}
			return new Opacity(alpha);
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}
	
	/**
	 * Rebuilds the per-primitive properties with one property replaced and returns a new
	 * DisplayGeom; the geometry node itself is reused. Returns null for properties it does not
	 * handle.
	 */
	public static DisplayGeom setCadGeomProp(IGeomNode geom, IPropsSrc propsSrc, 
							                 Object property, Object value) {
		if (property == MerlinData.MATERIAL) {
			IMaterial[] mats = (IMaterial[])value;
			PropsBuilder propsBuilder = new PropsBuilder();
			// A one-element array is applied to every primitive run by run. Any other length must
			// hold exactly one material per primitive.
			int numPrims = (mats.length != 1) ? mats.length : geom.getNumPrims(7);
			assert(numPrims == geom.getNumPrims(7));
			int offset = 0;
			while (offset < numPrims) {
				IPrimProps pprops = propsSrc.get(offset);
				int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
				if (mats.length == 1) {
					if (pprops.getMaterial() != mats[0]) {
						pprops = pprops.setMaterial(mats[0]);
					}
					propsBuilder.add(pprops, ucount);
				} else {
					// When materials are given per primitive, a run of uniform properties may need
					// different materials. Its primitives are therefore added one at a time.
					for (int m = offset, end = offset + ucount; m < end; m++) {
						IPrimProps newPProps = (pprops.getMaterial() != mats[m]) ? pprops.setMaterial(mats[m]) : pprops;
						propsBuilder.add(newPProps);
					}
				}
				offset += ucount;
			}
			assert(propsBuilder.size() == numPrims);
			return new DisplayGeom(geom, propsBuilder.finalizeProps());
		} else if (property == MerlinData.COLOR) {
			Color c = (Color)value;
			if (c instanceof NonUniformColor) {
				// A NonUniformColor from getCadGeomProp writes the original per-primitive
				// properties back untouched.
				return new DisplayGeom(geom, ((NonUniformColor)c).originalProps);
			} else {
				PropsBuilder props = new PropsBuilder();
				int numPrims = geom.getNumPrims(7);
				int offset = 0;
				while (offset < numPrims) {
					IPrimProps pprops = propsSrc.get(offset);
					int uniformCount = propsSrc.getUniformCount(offset, numPrims - offset);
					Color oldColor = pprops.getColor();
					int alpha = oldColor.getAlpha();
					// Each run keeps its own alpha, and only the RGB channels are replaced. A null
					// colour becomes white. Properties are rebuilt only when the colour actually
					// changes.
					Color newColor = (c == null) ? new Color(255, 255, 255, alpha) :
						                           new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
					if (!newColor.equals(oldColor)) {
						pprops = pprops.setColor(ColorPool.get(newColor));
					}
					props.add(pprops, uniformCount);
					offset += uniformCount;
				}
				return new DisplayGeom(geom, props.finalizeProps());
			}
		} else if (property == MerlinData.OPACITY) {
			if (value instanceof NonUniformOpacity) {
				// A NonUniformOpacity from getCadGeomProp restores the original per-primitive
				// alphas.
				return new DisplayGeom(geom, ((NonUniformOpacity)value).originalProps);				
			} else {
				float val = ((IOpacity)value).getValue();
				
				//TODO: alpha now comes solely from OPACITY

				int alpha = (int)(val * 255);
				PropsBuilder props = new PropsBuilder();
				int numPrims = geom.getNumPrims(7);
				int offset = 0;
				while (offset < numPrims) {
					IPrimProps pprops = propsSrc.get(offset);
					int uniformCount = propsSrc.getUniformCount(offset, numPrims - offset);
					Color c = pprops.getColor();
					if (alpha != c.getAlpha()) {
						c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
						pprops = pprops.setColor(ColorPool.get(c));		
					}	
					props.add(pprops, uniformCount);
					offset += uniformCount;
				}
				return new DisplayGeom(geom, props.finalizeProps());
			}
		} else {
			return null;
		}
	}

	public static void takeDepSnapshotCadGeom(DepList deps, IGeomNode node, IPropsSrc props) {
		// Records the current per-primitive materials as weak dependency links.
		IMaterial[] mats = (IMaterial[])getCadGeomProp(node, props, MerlinData.MATERIAL);
		deps.add(DLink.WEAK, Arrays.asList(mats));
	}
	
	public static DisplayGeom replaceDependency(MerlinData md, Object old, Object replacement, IGeomNode node, IPropsSrc props) {
		if (old instanceof IMaterial) {
			// The array is copied before editing. Arrays.asList writes through to the copy, so the
			// identity-based replacement changes only the new array.
			IMaterial[] mats = (IMaterial[])getCadGeomProp(node, props, MerlinData.MATERIAL);
			mats = Arrays.copyOf(mats, mats.length);
			IMaterial replMat = (IMaterial)replacement;
			Arrays.asList(mats).replaceAll(m -> m == old ? replMat : m);
			return setCadGeomProp(node, props, MerlinData.MATERIAL, mats);
		} else {
			return null;
		}
	}
	
	/** Generate UV coordinates for all faces if any face material has a texture. */
	public static IGeomNode finalizeTexCoords(IGeomNode geom, IPropsSrc props) {
		int numPrims = geom.getNumPrims(7);
		// Texture coordinates are needed if at least one primitive's material has a texture.
		// Primitives with no material are ignored.
		boolean needsTexCoords = IntStream.range(0, numPrims)
				.mapToObj(i -> props.get(i).getMaterial())
				.filter(m -> m != null)
				.anyMatch(m -> m.getAttributes().hasTexture());
		return finalizeTexCoords(geom, needsTexCoords);
	}
	
	public static IGeomNode finalizeTexCoords(IGeomNode geom, IMaterial mat) {
		return finalizeTexCoords(geom, mat != null && mat.getAttributes().hasTexture());
	}
	
	/**
	 * Planar texture-coordinate mapper anchored at the origin. It is used wherever a primitive has
	 * no UV elements.
	 */
	public static final IElemSource<Point2d> DEFUV = (IElemSource<Point2d>)(Object)TexMappers.newPlanarCoordMapper(new Point3d(0, 0, 0));
	
	public static IGeomNode finalizeTexCoords(IGeomNode geom, boolean needsTexCoords) {
		if (!needsTexCoords) return geom;
		// Only NO_UV element sets are replaced, so existing texture coordinates are preserved. The
		// default UV source is then set as well.
		geom = geom.applyUVElements((uvset, ix, oldEl)->{
			return oldEl == Elements.NO_UV ? DEFUV : oldEl;
		});
		geom = geom.applyDefaultUVElements(DEFUV);
		return geom;
	}
	
	/**
	 * Uses the model's edge and face error settings when MerlinData is given. A null MerlinData
	 * falls back to 1e-6 for both.
	 */
	public static Model toNmtModel(MerlinData md, IGeomNode node, int groupId) {
		double edgeErr = 1E-6;
		double faceErr = 1E-6;
		if (md != null) {
			edgeErr = md.simParams.edgeError;
			faceErr = md.simParams.faceError;
		}
		return toNmtModel(node, groupId, edgeErr, faceErr);
	}
	
	/**
	 * Flattens the node and pairs each exploded face with the next per-primitive orientation
	 * element. That element decides whether the face is added with CCW or CW winding. The
	 * orientation iterator must therefore yield at least one element per face, in the same order
	 * as the faces.
	 */
	public static Model toNmtModel(IGeomNode node, int groupId, double edgeErr, double faceErr) {
		Model result = new Model();
		final IGeomNode fgeom = node.flatten();
		assert(fgeom.getNumPrims(7) == fgeom.getNumPrims(1));
		IElemSource<Elements.Orient> orients = fgeom.getElements(Elements.ORIENT);
		Iterator<Elements.Orient> orientIt = orients.getPerPrimIterator();

		List<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(fgeom.getLocalGeom(), IFace.class);
		for (IFace face : faces) {
			//TODO: support reported size of instanced objects larger than geom
			boolean ccw = orientIt.next().isCCW();
			addFaceToModel(face, ccw, result, groupId, edgeErr, faceErr);
		}

		return result;
	}
	
	/**
	 * Depth-first flood fill from the seed across shared edges. Edges for which boundaryEdgeTest
	 * is true are never crossed, and adjacent faces for which boundaryTriTest is true are never
	 * entered. The seed is always included. Faces are returned in the order they were reached,
	 * with identity rather than equals deciding membership.
	 */
	public static Set<Face> findTouchingFaces(Face seed, Predicate<Edge> boundaryEdgeTest, Predicate<Face> boundaryTriTest) {
		Set<Face> closed = new LinkedIdentityHashSet<Face>();
		Deque<Face> open = new ArrayDeque<>();
		open.addLast(seed);
		closed.add(seed);
		while (!open.isEmpty()) {
			Face face = open.pollLast();
			for (FaceLoop loop : face.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					if (boundaryEdgeTest.test(eu.edge)) continue;
					for (Face adjFace : eu.edge.faces) {
						if (!boundaryTriTest.test(adjFace)) {
							// Adding to the closed set before queuing means each face is expanded
							// only once, even when it is reached over several edges.
							if (closed.add(adjFace)) {
								open.addLast(adjFace);
							}
						}
					}
				}
			}
		}
		return closed;
	}
	
	/**
	 * Result of isectRoomWithObjects. It maps each overlapping object to its group id in the
	 * merged model. getFaces looks up that id to return the room faces the object covers, and
	 * getFaceId returns -1 for objects without one.
	 */
	public static class RoomObjectIsectInfo<T> {
		public final Model model;
		public final Map<T,Integer> objIdMap;
		
		public RoomObjectIsectInfo(Map<T,Integer> idBlkgMap, Model model) {
			this.objIdMap = idBlkgMap;
			this.model = model;
		}
		
		public int getFaceId(T obj) {
			return objIdMap.getOrDefault(obj, -1);
		}
		
		public Collection<Face> getFaces(T obj) {
			Integer id = objIdMap.get(obj);
			if (id == null) return Collections.emptyList();
			return model.getFaces(id);
		}
		
		public boolean isEmpty() {
			return objIdMap.isEmpty();
		}
	}
	
	/**
	 * Merges each object's NMT model into the room model, which is modified in place. It splits
	 * the room into regions bounded by the merged object outlines and tags every region an object
	 * covers with that object's group id. Objects are numbered by their position in iteration
	 * order: index 0 gets id 101 and index 1 gets id 102, and getBlkg maps an id back to its
	 * object. Objects that cover no region are left out of the returned map.
	 */
	public static <T> RoomObjectIsectInfo<T> isectRoomWithObjects(final Model model, Collection<? extends T> objects, Function<T,Model> getObjectModel) {
		if (objects.isEmpty()) return new RoomObjectIsectInfo<>(Collections.emptyMap(), model);
		Map<T,Integer> blockageIds = new LinkedIdentityHashMap<>();
		@SuppressWarnings("unchecked")
		T[] blkgArr = (T[])theUtil.toArray(objects);
		Model[] blkgModels = (Model[])theUtil.toArray(
			theUtil.map(objects, obj -> getObjectModel.apply(obj)));
		final int idBlkgBoundary = 100; //TODO: generate better ID to ensure no collisions with other IDs in model
		final int idOffset = idBlkgBoundary + 1;
		IntPredicate isBlkgId = id -> id == idBlkgBoundary;
		IntUnaryOperator getBlkgId = ix -> idOffset + ix;
		IntFunction<T> getBlkg = blkgId -> blkgArr[blkgId - idOffset];
		for (int f = 0; f < blkgArr.length; f++) {
			Model blkgModel = blkgModels[f];
			// The clone is tagged and merged, so the caller's object models stay unchanged. The
			// untagged originals are used for the containment tests below.
			blkgModel = blkgModel.clone();
			// Each face, edge and vertex of an object gets the pair {object id, 100}. The shared
			// boundary id marks the outline the room faces are split along.
			int[] id = new int[] { getBlkgId.applyAsInt(f), idBlkgBoundary };
			for (Face f2 : blkgModel.getFaces()) {
				f2.groups = id;
			}
			for (Edge e : blkgModel.getEdges()) {
				e.groups = id;
			}
			for (Vertex v : blkgModel.getVerts()) {
				v.groups = id;
			}
			model.merge(blkgModel);

			// delete from model
			List<Face> delFaces = new ArrayList<>(model.getFaces(face->NmtUtil.equal(face.groups, id)));
			for (Face face : delFaces) {
				model.deleteFace(face, true, true);
			}
		}
		
		Set<Face> closedFaces = new LinkedIdentityHashSet<>();
		// Each unvisited face seeds one region. A face carrying the boundary group spreads only
		// into faces with an identical group set. Any other face spreads freely but never crosses
		// an edge tagged with the boundary id.
		for (Face seedFace : model.getFaces()) {
			if (closedFaces.contains(seedFace)) continue;
			Predicate<Edge> boundaryEdges = Predicates.alwaysFalse();
			Predicate<Face> boundaryFaces = Predicates.alwaysFalse();
			if (seedFace.testGroups(isBlkgId)) {
				boundaryFaces = face -> !NmtUtil.equal(seedFace.groups, face.groups);
			} else {
				boundaryEdges = edge -> edge.partOfGroup(idBlkgBoundary);
			}
			Set<Face> touching = findTouchingFaces(seedFace, boundaryEdges, boundaryFaces);
			closedFaces.addAll(touching);
			
			// Test if any objects overlap this face
			Optional<Point3d> testPoint = touching.stream().map(f->model.findPointInFace(f)).filter(p->p!=null).findFirst();
			if (!testPoint.isPresent()) continue;
			Point3d facePoint = testPoint.get();
			List<Integer> faceBlockages = new ArrayList<>();
			for (int f=0; f < blkgArr.length; f++) {
				Model blkgModel = blkgModels[f];
				int id = getBlkgId.applyAsInt(f);
				// An object covers the region if the seed face already carries the object's id, or
				// if the object's original model contains the test point.
				if (NmtUtil.findGroup(seedFace.groups, id) || blkgModel.contains(facePoint)) {
					faceBlockages.add(id);
				}
			}
			if (faceBlockages.isEmpty()) continue;
			
			int[] faceBlkgIds = theUtil.toIntArray(faceBlockages);
			for (Face face : touching) {
				face.addGroups(faceBlkgIds);
			}
			for (int blkgId : faceBlkgIds) {
				blockageIds.put(getBlkg.apply(blkgId), blkgId);
			}
		}
		
		// When nothing overlaps, the model is returned with an empty map and the boundary id is
		// not stripped.
		if (blockageIds.isEmpty()) return new RoomObjectIsectInfo<>(Collections.emptyMap(), model);
		
		// The temporary boundary id is removed from every face, edge and vertex. Only the
		// per-object ids remain in the returned model.
		Consumer<Collection<? extends AModelObj>> remBlkgBoundaryId = coll -> {
			for (AModelObj obj : coll) { obj.removeGroup(idBlkgBoundary); }
		};
		remBlkgBoundaryId.accept(model.getFaces(idBlkgBoundary));
		remBlkgBoundaryId.accept(model.getEdges(idBlkgBoundary));
		remBlkgBoundaryId.accept(model.getVerts(idBlkgBoundary));
		
		return new RoomObjectIsectInfo<>(blockageIds, model);
	}


	
	/**
	 * Group geometry for a circle on a room face. It holds the circle's outline, an optional
	 * filled area, a centre point and any extra geometry. It also keeps the room, normal, centre
	 * and radius so that transforms and handles can rebuild it through the subclass factory
	 * methods.
	 */
	public abstract static class ACircleGeometry extends GeomGroup {
		private static final long serialVersionUID = 6462995199370786383L;
		
		public final Vector3d normal;
		public final Point3d location;
		public final IEgressOccupiable room;

		public final double radius;

		public ACircleGeometry(IEgressOccupiable room, Vector3d normal, 
				Point3d location, double radius, IGeom... additionalGeoms) {
			this(room, normal, location, radius, true, additionalGeoms);
		}
		
		public ACircleGeometry(IEgressOccupiable room, Vector3d normal, 
				Point3d location, double radius, boolean solid, IGeom... additionalGeoms) {
			// The geometry is built by a static method because the superclass constructor must run
			// before any field is assigned.
			super(generateGeoms(location, radius, normal, solid, additionalGeoms));
			
			this.room = room;
			this.location = location;
			this.normal = normal;
			this.radius = radius;
		}
		
		/**
		 * The order of the list is fixed: outline, then the optional filled area, then the centre
		 * point, then any extras.
		 */
		private static List<IGeom> generateGeoms(Point3d location, double radius, Vector3d normal, boolean solid, IGeom... additionalGeom) {
			List<IGeom> geoms = new ArrayList<IGeom>();
			
			ShapeGeom cgeom = ACircleGeometry.generateCircle(location, radius, normal);
			geoms.add(cgeom);
			if (solid) {
				// add area (solid circle)
				Area area = new Area(cgeom.shape);
				ShapeGeom ageom = new ShapeGeom(area, cgeom.lwXform);
				geoms.add(ageom);
			}
			Point pgeom = new Point(location);
			geoms.add(pgeom);
			geoms.addAll(Arrays.asList(additionalGeom));
			return geoms;
		}
		
		/**
		 * A circle of the given radius is built at the 2D origin and placed by translation times
		 * local-to-world. The translation is applied last, so rotation by the plane frame happens
		 * about the circle's own centre.
		 */
		public static ShapeGeom generateCircle(Point3d location, double arriveRadius, Vector3d normal) {
			// Trick to exploit symmetry on the circle by creating circle at origin with no rotation
			Plane3d plane = new Plane3d(normal, new Point3d(0,0,0)); // either normal works
			Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
			Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
			xform.mul(Util.getLocalToWorldXform(plane));
			return new ShapeGeom(circle, xform);
		}
		
		public static ShapeGeom generateOutline(Point3d location, double arriveRadius, Vector3d normal) {
			//Trick to exploit symmetry on the circle by creating circle at origin with no rotation
			Plane3d plane = new Plane3d(normal, new Point3d(0,0,0)); // either normal works
			// A full 2π arc, built the same way as generateCircle, yields an outline-only shape.
			Arc2D.Double circle = ShapeUtil.newCircularArc(0, 0, arriveRadius, 0, 2*Math.PI, true);
			Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
			xform.mul(Util.getLocalToWorldXform(plane));
			return new  ShapeGeom(circle, xform);
		}
		
		@Override
		public IGeom transform(TransformInfo ti, int options) {
			// Returns the same object for an identity transform. Otherwise the new radius is the
			// transformed length of (radius, 0, 0), so a uniform scale of 2 turns radius 1.5 into
			// 3. Under non-uniform scaling only the local x axis counts. The room is searched
			// again at the moved centre, and the result may be null when no room is found there.
			if (ti.isIdentity()) return this;
	        
			Matrix4d xform = ti.getMatrix();
			Vector3d scaleVec = Util3D.xform(xform, new Vector3d(radius, 0, 0));
			double newRadius = scaleVec.length();
			Point3d newLoc = Util3D.xform(xform, location);
			FindResult result = GeomUtil.findRoom(MerlinApp.getApp().getData(), newLoc, 1);
			return constructTransformedGeom(result, newLoc, newRadius);
		}
		
		protected abstract IGeom constructTransformedGeom(FindResult result, Point3d loc, double newRadius);
		
		public abstract void generateManipHandles(Consumer<? super IHandle> handles);
		
		public abstract ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius);
			
	}
	
	
	//
	// Location/radius manipulators:
	//
	public static class RadiusHandle implements IHandle {
		/**
		 * Circle currently being edited. Each modify replaces it with a newly built circle.
		 */
		private ACircleGeometry d_geom;
		
		public RadiusHandle(ACircleGeometry geom) {
			d_geom = geom;
		}
		
		/**
		 * Equality ignores the circle, so any two radius handles compare equal.
		 */
		@Override public boolean equals(Object obj) {
			return obj == this || (obj instanceof RadiusHandle);
		}
		
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(ACircleGeometry.generateCircle(d_geom.location, d_geom.radius, d_geom.normal));
		}
		
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}
		
		/**
		 * Dragging is kept in the circle's plane, so the distance measured in modify is a true
		 * in-plane radius.
		 */
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			// Constrain movement to the plane of the circle
			return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
		}
		
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			
		}
		
		@Override public ACircleGeometry modify(Point3d newLoc) throws ManipException {
			// The new radius is the distance from the fixed centre to the drag point. For example,
			// centre (0,0,0) and drag point (3,4,0) give radius 5.
			double newRadius = newLoc.distance(d_geom.location);
			d_geom = d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, newRadius);
			return d_geom;
		}
		
		@Override public ACircleGeometry end() {
			return d_geom;
		}
	}
	
	
	public static class LocationHandle implements IHandle {
		private ACircleGeometry d_geom;
		/**
		 * Selects whether the handle is drawn as the centre point (the default) or as the whole
		 * circle geometry.
		 */
		private GEOM_TYPE d_geomType;
		public static enum GEOM_TYPE {POINT, AREA}
		
		public LocationHandle(ACircleGeometry geom) {
			this(geom, GEOM_TYPE.POINT);
		}
		
		public LocationHandle(ACircleGeometry geom, GEOM_TYPE type) {
			d_geom = geom;
			d_geomType = type;
		}
		
		/**
		 * Equality ignores the circle and drawing mode, so any two location handles compare equal.
		 */
		@Override public boolean equals(Object obj) {
			return obj == this || (obj instanceof LocationHandle);
		}
		
		public IGeomNode getGeom() {
			if (d_geomType.equals(GEOM_TYPE.POINT)) {
				return GeomNodeUtil.newNode(new Point(d_geom.location));
			} else if (d_geomType.equals(GEOM_TYPE.AREA)) {
				return GeomNodeUtil.newNode(d_geom);
			} else { 
				assert(false);
				return null;
			}
		}
		
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			// Picking is limited to faces of occupiable rooms, the same faces the circle is placed
			// on.
			return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
		}
		
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}
		
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			
		}
		
		@Override public ACircleGeometry modify(Point3d newLoc) throws ManipException {
			MerlinData md = MerlinApp.getApp().getData();
			// The room search runs under the data read lock, and try-with-resources releases the
			// lock even when ManipException is thrown. A drop point outside every room rejects the
			// move. Otherwise the circle keeps its radius and takes the new room, face normal and
			// projected point.
			try (MerlinData.ReadLock lock = md.lockRead()) {
				FindResult result = GeomUtil.findRoom(MerlinApp.getApp().getData(), newLoc, 0);
				if (result == null) throw new ManipException();
				d_geom = d_geom.getConstructedTransform(result.room, result.faceNormal, result.p, d_geom.radius);
				return d_geom;
			}
		}
		
		@Override public ACircleGeometry end() {
			return d_geom;
		}
	}
	
	
	/**
	 * Colour value that also remembers the original per-primitive properties. A mixed colour read
	 * by getCadGeomProp can then be written back unchanged.
	 */
	private static class NonUniformColor extends Color {
		private static final long serialVersionUID = -4143879041991746149L;
		public final IPropsSrc originalProps;
		
		public NonUniformColor(Color subColor, IPropsSrc originalProps) {
			super(subColor.getRed(), subColor.getGreen(), subColor.getBlue(), subColor.getAlpha());
			this.originalProps = originalProps;
		}
	}
	
	/**
	 * Opacity marker for primitives with differing alphas. It carries the original properties so
	 * setCadGeomProp can restore them.
	 */
	private static class NonUniformOpacity implements IOpacity {
		public final IPropsSrc originalProps;
		
		public NonUniformOpacity(IPropsSrc originalProps) {
			this.originalProps = originalProps;
		}
		
		@Override
		public float getValue() {
			// Reports only the first primitive's alpha, scaled to 0..1.
			return originalProps.get(0).getColor().getAlpha() / (float)255;
		}
	}
		
}
