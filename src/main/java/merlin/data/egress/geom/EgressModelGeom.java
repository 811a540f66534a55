/*
 * Wraps an Egress non-manifold Model so it can be picked, bounded, transformed, exploded into
 * primitives and dragged by its vertices. The face, edge and in-use edge predicates and the option
 * bits are copied unchanged into every derived instance, whether it comes from optimize, transform
 * or a manipulation handle. Face, edge and vertex picking goes through a combined EgressModelFace
 * built fresh from the same model on each call. Vertex handles clone the model when a drag begins,
 * rebuild a new model on each modify, and run a cleanup pass on the last result when end is
 * called.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Ray3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.AFace;
import thunderheadeng.geometry.objs.AdjustIxBoxCollector;
import thunderheadeng.geometry.objs.FlattenIterator;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.picking.PointConstraint;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** IGeom wrapper for a Model object containing Egress data structures. IGeom interface implementations
 * avoid complex geometry operations and are designed mainly to support object picking. Other more complex
 * geometry operations (e.g. GeomUtil.transform, GeomUtil.optimize, IGeom.getDOF) also should operate, but other IGeom
 * methods (e.g. pickProximity) are unlikely to function properly.
 */
public class EgressModelGeom implements IGeom, IManipulatable
{
    private static final long serialVersionUID = 1;
    private static final Logger LOGGER = Logger.getLogger(EgressModelGeom.class.getName());

    /** Option bit to indicate creases in the model are valid edges for picking. */
    public static final int OPT_SNAP_TO_CREASES = 1;

    /** Option bit to indicate we should generate vertex handles for manipulation. */
    public static final int OPT_MANIP = 2;

    /** Option bit to indicate all faces should be returned as a single combined face. */
    public static final int OPT_OPTIMIZE_FOR_DISPLAY = 4;

    public final Model model;
    /**
     * Not used for picking or counting here; it is handed to every copy and to the cleanup run by
     * a vertex handle's end.
     */
    public final Predicate<Edge> inUseEdgeFilter;
    /**
     * Chooses which edges are counted, exploded, found and picked, and which vertices count as
     * pickable.
     */
    public final Predicate<Edge> edgeFilter;
    public final Predicate<Face> faceFilter;
    /**
     * Bitmask of the OPT_ constants, read with opt or test.
     */
    public final int options;

    /** Number of edge uses accepted by the edge filter, counted once at construction. */
    private final int d_numEdges;

    /**
     * Defaults: no edge is in use, every face and every edge passes, and no option bits are set.
     */
    public EgressModelGeom(Model geometry)
    {
        this(geometry, Filters.rejectAll(Edge.class), Filters.acceptAll(Face.class), Filters.acceptAll(Edge.class), 0);
    }

    /**
     * The model is stored by reference, not copied, and the edge count is computed from it once,
     * here.
     */
    public EgressModelGeom(Model geometry, Predicate<Edge> inUseEdgeFilter, Predicate<Face> faceFilter, Predicate<Edge> edgeFilter, int options)
    {
        this.model = geometry;
        this.inUseEdgeFilter = inUseEdgeFilter;
        this.faceFilter = faceFilter;
        this.edgeFilter = edgeFilter;
        this.options = options;
        this.d_numEdges = countEdges(geometry, edgeFilter);
    }

    /**
     * Every bit of the given mask must be set; with options 6, opt(OPT_MANIP) is true and
     * opt(OPT_SNAP_TO_CREASES) is false.
     */
    protected boolean opt(int option){ return (options & option) == option; }
    /**
     * Static form of opt, used by the nested face class, which keeps its own options value.
     */
    protected static boolean test(int options, int option){ return (options & option) == option; }

    /**
     * Counts edge uses, not distinct edges. An edge shared by two faces that passes the filter is
     * counted once for each face loop it appears in, and faces are not run through the face
     * filter.
     */
    private static int countEdges(Model model, Predicate<Edge> eFilter)
    {
        int count = 0;
        for(Face face : model.getFaces())
        {
            for(FaceLoop loop : face.edgeLoops)
            {
                for(EdgeUse eu : loop.edges)
                {
                    if(eFilter.test(eu.edge))
                        count++;
                }
            }
        }

        return count;
    }

    public boolean isAxisAlignedBlock(TransformInfo parentXform){ return false; }
    /** Returns true iff the "inside" and "outside" of the shape have well defined meaning (e.g. when used to build a cavity, hole, or cutout, etc...). */
    public boolean isShell(){ return true; }

    /**
     * The returned geom wraps an optimized clone; this instance keeps its own model object.
     */
    public IGeom optimize(IPointOptimizer pointOptimizer)
    {
        Model mclone = optimize(pointOptimizer, model);
        return new EgressModelGeom(mclone, inUseEdgeFilter, faceFilter, edgeFilter, options);
    }

    /**
     * Each helper re-runs its filter over the model on every call, so results track the current
     * contents of the model.
     */
    protected Collection<Face> getFaces(){ return theUtil.filter(model.getFaces(), faceFilter); }
    protected Collection<Face> findFaces(ITest<AABox> test){ return theUtil.filter(model.findFaces(test), faceFilter); }
    protected Collection<Edge> getEdges(){ return theUtil.filter(model.getEdges(), edgeFilter); }
    protected Collection<Edge> findEdges(ITest<AABox> test){ return theUtil.filter(model.findEdge(test), edgeFilter); }

    /**
     * Adds the box of the whole model, regardless of the face and edge filters.
     */
    @Override public AABox getBoundingBox(AABox aabb)
    {
        aabb.add(model.getBoundingBox());
        return aabb;
    }

    /** Type bit 1 counts faces (a single face iff OPT_OPTIMIZE_FOR_DISPLAY is set), type bit 2 counts edges. */
    @Override public int getNumPrims(int types)
    {
        int count = 0;
        // Example: with 5 faces passing the filter and 8 counted edge uses, types 3 gives 13, or 9
        // when OPT_OPTIMIZE_FOR_DISPLAY collapses the faces to one.
        if((types & 1) != 0)
        {
            if(opt(OPT_OPTIMIZE_FOR_DISPLAY))
                count++;
            else
                count += getFaces().size();
        }
        if((types & 2) != 0)
            count += d_numEdges;
        return count;
    }

    /**
     * Types follow the order explode uses, faces first and then edges, starting at the given
     * primitive offset.
     */
    @Override public Iterator<Byte> iteratePrimTypes(int offset)
    {
        int numFaces = getNumPrims(1);
        if(offset < numFaces)
        {
            int numCurves = getNumPrims(2);
            // Below the face count the order is `numFaces - offset` more face types (1) followed by all edge
            // types (2); from there on only edge types remain. For 3 faces, 4 edges and offset 1
            // that is 1,1,2,2,2,2.
            return new FlattenIterator(Collections.singleton(theUtil.iterate((byte)2, numCurves)).iterator(),
                                       theUtil.iterate((byte)1, numFaces - offset));
        }else{
            // Past the faces only edges are left. With 3 faces, 4 edges and offset 5, that yields
            // 2 edge types.
            return theUtil.iterate((byte)2, getNumPrims(2) - (offset - numFaces));
        }
    }

    @Override public boolean canExplode(){ return true; }

    /**
     * With the display option, one combined face stands for all faces; otherwise each filtered
     * face is converted, and faces whose conversion returns null are skipped.
     */
    public void getFaceGeom(Consumer<IGeom> prims)
    {
        if(opt(OPT_OPTIMIZE_FOR_DISPLAY))
        {
            prims.accept(getSingleFace());
        }else{
            for(Face face : getFaces())
            {
                IFace iface = GeomUtil.toGeomFace(face);
                if(iface == null) continue;
                prims.accept(iface);
            }
        }
    }

    public void getEdgeGeom(Consumer<IGeom> prims){ getEdgeGeom(model, edgeFilter, prims); }

    /**
     * Faces are appended before edges, the same order getNumPrims and iteratePrimTypes assume.
     */
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        getFaceGeom(prims::add);
        getEdgeGeom(prims::add);
        return prims;
    }

    /**
     * Collecting overload of the consumer version below; returns the collection it was given.
     */
    private static Collection<IGeom> getEdgeGeom(Model model, Predicate<Edge> eFilter, Collection<IGeom> geom)
    {
        getEdgeGeom(model, eFilter, geom::add);
        return geom;
    }

    /**
     * Non-linear edge curves are emitted one by one as they are met, and all linear edges are
     * gathered into a single mesh that is emitted last. Faces are not filtered here, only edges.
     */
    private static void getEdgeGeom(Model model, Predicate<Edge> eFilter, Consumer<IGeom> geom)
    {
        // Keys are compared by identity, so only the same Point3d object shares an index;
        // equal-valued but distinct points get separate vertices. Insertion order keeps keySet
        // positions equal to the assigned indices.
        LinkedIdentityHashMap<Point3d, Integer> map = new LinkedIdentityHashMap<>();
        List<Integer> vertLocs = new ArrayList<>();

        for(Face face : model.getFaces())
        {
            for(FaceLoop loop : face.edgeLoops)
            {
                for(EdgeUse eu : loop.edges)
                {
                    if(!eFilter.test(eu.edge)) continue;

                    IParametric3D curve = eu.curve();

                    // Only linear curves are reduced to their two endpoints, taken at parameters 0
                    // and 1.
                    if(curve.isLinear())
                    {
                        Point3d p1 = curve.get(0.0);
                        Point3d p2 = curve.get(1.0);

                        // Example: segments (A,B) then (B,C), with B the same object both times,
                        // give indices 0,1,1,2 and the vertex array [A,B,C].
                        int i1 = indexOf(p1, map);
                        int i2 = indexOf(p2, map);
                        vertLocs.add(i1);
                        vertLocs.add(i2);
                    }else{
                        geom.accept(GeomUtil.toGeomCurve(curve));
                    }
                }
            }
        }

        // Linear edges are collected into a single line mesh.
        if(!vertLocs.isEmpty())
            geom.accept(new Mesh(map.keySet().toArray(new Point3d[map.size()]),
                                 theUtil.toIntArray(vertLocs),
                                 (byte)1));
    }

    /**
     * Splits the edge geometry, including the combined line mesh, back into individual curves.
     */
    private static void getEdges(Model model, Predicate<Edge> edgeFilter, Collection<? super ICurve> curves)
    {
        for(IGeom geom : getEdgeGeom(model, edgeFilter, new ArrayList<IGeom>()))
            curves.addAll(thunderheadeng.geometry.objs.GeomUtil.explode(geom, ICurve.class));
    }

    /**
     * A point not yet in the map gets the next index, equal to the current map size, so indices
     * start at 0 and have no gaps.
     */
    private static int indexOf(Point3d p, Map<Point3d,Integer> vertIxMap)
    {
        Integer ix = vertIxMap.get(p);
        if(ix == null)
        {
            ix = vertIxMap.size();
            vertIxMap.put(p, ix);
        }
        return ix;
    }

    public IDOF getDOF(){ return IDOF.INVERTIBLE; }
    public IDOF getRetainingDOF(){ return IDOF.INVERTIBLE; }

    /**
     * An identity transform returns this same instance. Otherwise the wrapper holds a transformed
     * copy and keeps this instance's option bits, not the options argument.
     */
    @Override public IGeom transform(TransformInfo ti, int options)
    {
        if(ti.isIdentity()) return this;
        Model mclone = GeomUtil.transform(model, ti.xform, ti.getMatrix());
        return new EgressModelGeom(mclone, inUseEdgeFilter, faceFilter, edgeFilter, this.options);
    }

    /**
     * Always goes through the combined face, whatever OPT_OPTIMIZE_FOR_DISPLAY says.
     */
    @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
							  	  throws CancelObjectPicking
	{
		getSingleFace().pickBox(source, visFaceEdges, filter, region, isects);
	}

    @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
                                     Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
    {
        getSingleFace().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

    /**
     * Faces are found through the box test and the face filter, but edges are reported whether or
     * not the display option is set.
     */
    @Override public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
    {
        if(opt(OPT_OPTIMIZE_FOR_DISPLAY))
        {
            // The combined face is marked as intersecting without running the test, under
            // primitive index 0; separate faces and edges are marked with index -1.
            result.mark(new FoundPrimitive(0, getSingleFace()), Containment.INTERSECTS);
        }else{
            for(Face face : findFaces(test))
            {
                IFace iface = GeomUtil.toGeomFace(face);
                if(iface == null) continue;
                result.mark(new FoundPrimitive(-1, iface), Containment.INTERSECTS);
            }
        }

        for(Edge edge : theUtil.filter(model.findEdge(test), edgeFilter))
        {
            result.mark(new FoundPrimitive(-1, GeomUtil.toGeomCurve(edge.curve)), Containment.INTERSECTS);
        }
    }

    /**
     * Forwards every primitive of every exploded face and edge geometry to the result.
     */
    @Override public void getAll(IResult<? super IPrimitive> result)
    {
        for(IGeom geom : explode(new ArrayList<IGeom>()))
            geom.getAll(result);
    }

    /**
     * A new wrapper is built on each call; it shares this model and its filters rather than
     * copying them.
     */
    private EgressModelFace getSingleFace()
    {
        return new EgressModelFace(model, faceFilter, edgeFilter, options);
    }

    ////////////////////
    // Internal Methods
    ////////////////////

    private static Model optimize(IPointOptimizer pointOptimizer, Model model)
    {
        // The clone is optimized, then each vertex location is replaced with the point optimizer's
        // existing matching point, so coincident points can end up shared.
        Model mclone = model.clone();
        mclone.optimize();
        for(Vertex v : mclone.getVerts())
            v.loc = pointOptimizer.getExisting(v.loc);
        return mclone;
    }

    /** An IFace wrapper for an Egress Model object. Useful only for displaying as a unioned group of multiple Egress Faces. */
    public static class EgressModelFace extends AFace
	{
		private static final long serialVersionUID = 1;

		/**
		 * The same model, filters and options as the outer geom; the in-use edge filter is not
		 * kept here.
		 */
		public final Model model;
		public final Predicate<Face> faceFilter;
        public final Predicate<Edge> edgeFilter;
        public final int options;

        public EgressModelFace(Model geometry, Predicate<Face> faceFilter, Predicate<Edge> edgeFilter, int options)
		{
			this.model = geometry;
			this.faceFilter = faceFilter;
            this.edgeFilter = edgeFilter;
            this.options = options;
		}

		/** Not implemented. */
		@Override public Point3d project(Point3d p){ return null; }
		/**
		 * Orientation is not modelled, so flipping leaves the face as it is.
		 */
		@Override public EgressModelFace flipOrient(){ return this; }

		/**
		 * The boundary is every accepted edge of the model, not only the edges of faces passing
		 * the face filter.
		 */
		@Override public void getBoundary(List<ICurve> boundary)
		{
			EgressModelGeom.getEdges(model, edgeFilter, boundary);
		}

		/**
		 * Same clone-and-snap step as the outer optimize, wrapped as a face.
		 */
		@Override public IFace optimize(IPointOptimizer pointOptimizer)
		{
			Model mclone = EgressModelGeom.optimize(pointOptimizer, model);
			return new EgressModelFace(mclone, faceFilter, edgeFilter, options);
		}

		public IDOF getDOF(){ return IDOF.FREE; }
		public IDOF getRetainingDOF(){ return IDOF.FREE; }

		/**
		 * As in the outer transform, the stored option bits are kept and the options argument is
		 * ignored.
		 */
		@Override public IFace transform(TransformInfo ti, int options)
		{
			if(ti.isIdentity()) return this;
			Model mclone = GeomUtil.transform(model, ti.xform, ti.getMatrix());
			return new EgressModelFace(mclone, faceFilter, edgeFilter, this.options);
		}

		@Override public AABox getBoundingBox(AABox aabb)
		{
			aabb.add(model.getBoundingBox());
			return aabb;
		}

        protected Collection<Face> getFaces(){ return theUtil.filter(model.getFaces(), faceFilter); }
        protected Collection<Face> findFaces(ITest<AABox> test){ return theUtil.filter(model.findFaces(test), faceFilter); }
        protected Collection<Edge> getEdges(){ return theUtil.filter(model.getEdges(), edgeFilter); }
        protected Collection<Edge> findEdges(ITest<AABox> test){ return theUtil.filter(model.findEdge(test), edgeFilter); }

		/**
		 * Each filtered face adds its triangles into the shared point map and index list. The map
		 * compares points by value, so equal points on neighbouring faces become one vertex. The
		 * returned mesh is built with type byte 2.
		 */
		@SuppressWarnings("unchecked")
		@Override public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
		{
			// TODO: cache this result in an identity map?

			Map<Point3d,Integer> pointIxMap = new LinkedHashMap<>();
			List<Integer> resultTris = new ArrayList<>();

            for(Face face : getFaces())
			    face.triangulate(Face.NO_REFINEMENT, pointIxMap, resultTris);

			return new Pair<>(new Mesh(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]),
								 theUtil.toIntArray(resultTris),
								 (byte)2),
							true);
		}

        /**
         * Faces, edges and vertices are each picked only when the filter accepts that geometry
         * type, and each of the three runs separately.
         */
        @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull box, IBoxCollector isects) throws CancelObjectPicking
        {
            if(filter.acceptGeomType(source, GeomType.FACE))
            {
                for(Face face : findFaces(box))
                {
                    IFace oface = face.toGeomFace();
                    oface.pickBox(source, visFaceEdges, filter, box, isects);
                }
            }

            if(filter.acceptGeomType(source, GeomType.FACE_EDGE))
            {
                // Hits found through the temporary line segments are passed on with their
                // primitive index replaced by -1.
                AdjustIxBoxCollector noPrimIxCollector = new AdjustIxBoxCollector(isects, ignored -> -1);

                for(Edge edge : model.findEdge(box))
                {
                    // With OPT_SNAP_TO_CREASES, an edge the edge filter rejects is still pickable
                    // if its faces are not coplanar.
                    boolean testEdge = edgeFilter.test(edge) || (test(options, OPT_SNAP_TO_CREASES) && isCrease(edge));
                    if(testEdge)
                    {
                        // Edges are always picked as straight segments between their end vertices.
                        LineSeg ls = new LineSeg(edge.v1.loc, edge.v2.loc);
                        ls.pickBox(source, visFaceEdges, filter, box, noPrimIxCollector);
                    }
                }
            }

            if(filter.acceptGeomType(source, GeomType.FACE_VERTEX))
            {
                // A vertex inside the hull is reported once for each incident edge that passes the
                // edge filter, so a vertex with three such edges is added three times.
                for(Vertex vert : model.findVerts(box))
                {
                    for(Edge edge : vert.edges)
                    {
                        if(edgeFilter.test(edge) && box.contains(vert.loc))
                        {
                            isects.addNonFace(source, -1, NO_ELEMENTS);
                        }
                    }
                }
            }
        }

        /**
         * Faces, edges and vertices are checked separately, each only when its geometry type is
         * accepted.
         */
        @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
                                         Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
        {
            if(filter.acceptGeomType(source, GeomType.FACE))
            {
                // The ray is cut off at maxDist, so faces beyond it cannot be hit.
                Ray3d testCurve = new Ray3d(rayBegin, rayDirN, maxDist);
                double closestIsect = Double.MAX_VALUE;
                List<Plane3d> closestFacePlanes = new ArrayList<>();
                int closestFaceIndex = 0;

                for (Face face : findFaces(tester))
                {
                    // Only the first returned intersection of each face is compared, and faces
                    // with no intersection are skipped.
                    Pair<Double, Model.FaceClassify>[] isect = model.isect(testCurve, face, NmtUtil.acceptPointsOnFace(), 1e-6);

                    if (isect.length == 0) continue;
                    // Distances within 1e-9 of each other count as equal. A nearer face replaces
                    // the list, and an equal one is appended, so faces meeting along a shared edge
                    // are all reported.
                    int compare = theUtil.compare(isect[0].v1, closestIsect, 1e-9);

                    if (compare < 0)
                    {
                        closestIsect = isect[0].v1;
                        closestFacePlanes.clear();
                        closestFacePlanes.add(face.plane); // new closest face; planes collected at the previous distance are no longer relevant.
                    } else if (compare == 0)
                    {
                        closestFacePlanes.add(face.plane); // another face intersected at the same distance.
                    }
                }

                // Every face at the nearest distance gives a hit at the same point, each with its
                // own plane normal. If no face was hit the list is empty and nothing is added.
                for(Plane3d closestFacePlane : closestFacePlanes)
                {
                    Vector3d normal = closestFacePlane.getNormal();
                    // The face index passed is always 0.
                    isects.addFace(source, testCurve.get(closestIsect), closestFaceIndex, () -> this, () -> normal, NO_ELEMENTS);
                }
            }

            if(filter.acceptGeomType(source, GeomType.FACE_EDGE))
            {
                for(Edge edge : model.findEdge(tester))
                {
                    boolean testEdge = edgeFilter.test(edge) || (test(options, OPT_SNAP_TO_CREASES) && isCrease(edge));
                    if(testEdge)
                    {
                        // A null result means no proximity hit. Otherwise element 1 is the
                        // parameter along the segment, used to place the reported point on the
                        // edge.
                        double[] isect = Inter3D.rayLineSegProximityT(rayBegin, rayDirN, maxDist, edge.v1.loc, edge.v2.loc, 1e-6);
                        if(isect != null)
                        {
                            Point3d closest = Util3D.linesegPoint(edge.v1.loc, edge.v2.loc, isect[1]);
                            isects.addNonFace(source, closest, GeomType.FACE_EDGE, -1, NO_ELEMENTS);
                        }
                    }
                }
            }

            if(filter.acceptGeomType(source, GeomType.FACE_VERTEX))
            {
                // Each vertex is reported at most once, and only if some incident edge passes the
                // filter; crease snapping does not apply to vertices.
                for(Vertex vert : model.findVerts(tester))
                {
                    for(Edge edge : vert.edges)
                    {
                        if(edgeFilter.test(edge))
                        {
                            isects.addNonFace(source, vert.loc, GeomType.FACE_VERTEX, -1, NO_ELEMENTS);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * An edge is a crease when any of its faces after the first lies in a plane that differs,
         * beyond 1e-6, from both the first face's plane and its negation. An edge with zero or one
         * face is never a crease.
         */
        private static boolean isCrease(Edge edge)
        {
            if(edge.faces.size() == 0) return false;

            Plane3d p1 = edge.faces.get(0).plane;

            for(int m=1; m<edge.faces.size(); m++)
            {
                Plane3d p2 = edge.faces.get(m).plane;

                if(!p1.epsilonEquals(p2, 1e-6) && !p1.epsilonEquals(p2.negate(), 1e-6))
                    return true;
            }

            return false;
        }

        /**
         * Only the face found at the point is used, and only if it passes the face filter. Every
         * result other than inside or on-edge, including no face found, maps to OUTSIDE.
         */
        @Override public PointClassify classify(Point3d p, double tol)
        {
            Pair<Face, Model.FaceClassify> face = model.findFace(p, NmtUtil.acceptPointsOnFace());
            if(face != null && faceFilter.test(face.v1))
            {
                switch(face.v2)
                {
                case INSIDE: return PointClassify.INSIDE;
                case ON_EDGE: return PointClassify.ON_BOUNDARY;
                default: return PointClassify.OUTSIDE;
                }
            }
            return PointClassify.OUTSIDE;
        }
	}

    /**
     * Handles are made only when OPT_MANIP is set, one for each model vertex, whatever the filters
     * say.
     */
    @Override public void generateManipHandles(Consumer<? super IHandle> handles)
    {
        if(!opt(OPT_MANIP)) return;
        for(Vertex vert : model.getVerts())
            handles.accept(new VertHandle(this, vert));
    }

    /**
     * Drag state for a single vertex. begin clones the model, each modify moves the vertex in that
     * clone and rebuilds a new geom from it, and end runs cleanup on the latest geom and clears
     * the drag state.
     */
    private static class VertHandle implements IHandle
    {
        /**
         * Starts as the owning geom and is replaced by each modify and by end; only its filters
         * and options are read when building the next geom.
         */
        private EgressModelGeom d_geom;
        private Model d_origGeom;
        private Vertex d_origVert;

        /**
         * Set only between begin and end; modify needs begin to have found the vertex first.
         */
        private Model d_modGeom;
        private Vertex d_modVert;

        /**
         * Computed lazily from the original vertex and cleared by end.
         */
        private ISnapConstraint d_constraint;

        public VertHandle(EgressModelGeom origGeom, Vertex origVert)
        {
            this.d_geom = origGeom;
            this.d_origGeom = origGeom.model;
            this.d_origVert = origVert;

            this.d_modGeom = null;
            this.d_modVert = null;
            this.d_constraint = null;
        }

        /**
         * Two handles are equal when their current vertex positions differ by at most 1e-6 in
         * every coordinate.
         */
        @Override public boolean equals(Object obj)
        {
            return (obj == this) ||
                   (obj instanceof VertHandle) &&
                   ((VertHandle)obj).getVertGeom().loc.epsilonEquals(getVertGeom().loc, 1.0e-6);
        }

        @Override public Pair<SnapMode,IIsectFilter> getPickFilter(){ return null; } /* default snap / pick options. */

        @Override public IGeomNode getGeom(){ return GeomNodeUtil.newNode(getVertGeom()); }
        /**
         * Returns the dragged position during a drag and the original one otherwise, as a new
         * Point.
         */
        public Point getVertGeom()
        {
            Point3d loc = (d_modVert != null) ? d_modVert.loc : d_origVert.loc;
            return new Point(loc);
        }

        @Override public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            // TODO: the nearest vertex might not be the clicked vertex; we should use a "selected vert" constructor iff we pass a picking Transform3D here.

            if(d_constraint == null)
                d_constraint = generateConstraint(d_origVert);
            return d_constraint;
        }

        /**
         * A vertex on one crease direction may slide along it. A second crease in a direction that
         * is not parallel pins it to a point. With no crease it may move within a plane taken from
         * the first edge's first face, or else from the vertex's own face.
         */
        private ISnapConstraint generateConstraint(Vertex vert)
        {
            // iterate over edges; 1st edge with non-coplanar faces constrains the vert to the edge direction; a later such edge
            // with a different direction constrains the vert to a point.

            Vector3d constrainedDir = null;

            for(Edge edge : vert.edges)
            {
                // Edges with fewer than two faces cannot form a crease, so they add no constraint.
                if(edge.faces.size() < 2) continue;

                Plane3d plane1 = edge.faces.get(0).plane;
                Plane3d plane1n = plane1.negate();

                for(int m=1; m<edge.faces.size(); m++)
                {
                    Plane3d plane2 = edge.faces.get(m).plane;

                    // No ambiguity on vertex movement if planes are coplanar.
                    if(plane1.epsilonEquals(plane2, 1e-6) ||
                       plane1n.epsilonEquals(plane2, 1e-6))
                    {
                        // skip faces that are coplanar or antiparallel.
                    }else{
                        // The direction is the edge tangent at parameter 0, normalized, so that
                        // the dot product below compares only angles.
                        Vector3d dir = edge.curve.getTangent(0.0);
                        dir.normalize();

                        if(constrainedDir == null)
                        {
                            constrainedDir = dir;
                            // Once the first crease direction is recorded, the remaining faces of
                            // this edge are skipped and the next edge is checked.
                            break;
                        }else{
                            double dot = constrainedDir.dot(dir);
                            // A dot product of ±1 within 1e-6 means the new crease is parallel or
                            // antiparallel to the recorded one, which keeps the line constraint;
                            // any other angle fixes the vertex in place.
                            if(!theUtil.eq(Math.abs(dot), 1.0, 1e-6))
                            {
                                return new PointConstraint(vert.loc);
                            }else{
                                break;
                            }
                        }
                    }
                }
            }

            if(constrainedDir != null)
            {
                return new LineConstraint(vert.loc, constrainedDir);
            }else{
                if(!vert.edges.isEmpty() && !vert.edges.get(0).faces.isEmpty())
                    return new PlanarConstraint(vert.edges.get(0).faces.get(0).plane);
                else if(vert.face != null)
                    return new PlanarConstraint(vert.face.plane);
            }

            // Reached only when the vertex has neither an edge with a face nor a face of its own.
            LOGGER.log(Level.WARNING, "Unable to generate handle constraint for vertex: " + vert);
            return new PointConstraint(vert.loc);
        }

        /**
         * The matching vertex in the clone is found by exact coordinate equality with the original
         * location; the handle location and constraint arguments are not used.
         */
        @Override public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
            d_modGeom = d_origGeom.clone(); // modified by this transform.

            for(Vertex vert : d_modGeom.getVerts())
            {
                if(vert.loc.equals(d_origVert.loc))
                {
                    d_modVert = vert;
                    break;
                }
            }
        }

        @Override public EgressModelGeom modify(Point3d newLoc) throws ManipException
        {
            // Only the clone is moved. Each call rebuilds from that clone, so successive calls are
            // cumulative on it but each yields a fresh Model.
            d_modVert.loc = newLoc;

            // TODO: regenerate constraints? Could be more complex here: split existing edge(s) (not simple movement)...

            Model model = new Model();

            for(Face face : d_modGeom.getFaces())
            {
                List<LineSeg3D> faceCurves = new ArrayList<>();
                List<int[]> edgeGroups = new ArrayList<>();

                for(FaceLoop loop : face.edgeLoops)
                {
                    if(loop.edges.isEmpty()) continue;
                    // Each loop starts from the end vertex of its last edge use, so the segments
                    // close the loop. A loop A→B→C gives segments C-A, A-B and B-C.
                    Vertex prev = loop.edges.get(loop.edges.size()-1).v2();

                    for(EdgeUse eu : loop.edges)
                    {
                        LineSeg3D curve = new LineSeg3D(prev.loc, eu.v2().loc);
                        faceCurves.add(curve);
                        // Each segment keeps the groups of the edge it came from, and the face
                        // keeps its plane and groups.
                        edgeGroups.add(eu.edge.groups);
                        prev = eu.v2();
                    }
                }

                model.addFace(face.plane, faceCurves, face.groups, edgeGroups, Collections.emptyList());
            }

            // One array instance is shared by every boundary edge set below.
            int[] boundGroup = new int[]{ 1 };

            // Edges that are not internal are assigned the boundary group.
            for(Edge edge : model.getEdges())
            {
                if(!isInternal(edge))
                    edge.groups = boundGroup;
            }

            // The rebuilt model is wrapped with the previous geom's filters and options, and it
            // becomes the handle's current result.
            d_geom = new EgressModelGeom(model, d_geom.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter, d_geom.options);
            return d_geom;
        }

        /**
         * Runs cleanup on whichever geom is current: the last modify result, or the original geom
         * if modify was never called.
         */
        @Override public EgressModelGeom end()
        {
            d_modGeom = null;
            d_modVert = null;
            d_constraint = null;

            // Cleanup faces that may be unneeded and faces that are adjacent to a removed face (i.e. may have more complex boundary now).
            d_geom = new EgressModelGeom(RoomUtil.cleanup(d_geom.model, 31, d_geom.inUseEdgeFilter),
                                         d_geom.inUseEdgeFilter,
                                         d_geom.faceFilter,
                                         d_geom.edgeFilter,
                                         d_geom.options);
            return d_geom;
        }


        /**
         * An edge shared by several faces counts as internal; one with no face does not. For a
         * single face, the face decides whether the edge is internal.
         */
        private static boolean isInternal(Edge edge)
        {
            if(edge.faces.size() > 1) return true;
            if(edge.faces.isEmpty()) return false;

            Face face = edge.faces.get(0);
            return face.isInternalEdge(edge);
        }

    }
}
