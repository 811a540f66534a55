package merlin.actions;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.egress.SimError;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.DiscreteVariant;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.theTimer;

/**
 * Build navigation triangle mesh and special edges from Inferno geometry.
 */
public class InfernoGeomBuilder {

    /**
     * Default maximum edge length.
     */
    public static final UnitDouble DEF_MAX_EDGE_LENGTH = new UnitDouble(0.5, Geometry.LENGTH_UNIT);

    public static final Face.RefinementOptions DEF_FACE_REFINEMENT = Face.NO_REFINEMENT;

    /**
     * Default parameters for navigation mesh construction.
     */
    public static final Param DEF_PARAM = new Param();

    /**
     * Parameters which vary between navigation meshes.
     */
    public static class Param {
        public final UnitDouble maxEdgeLength;
        public final Face.RefinementOptions refOptions;

        public Param() {
            this(DEF_MAX_EDGE_LENGTH, DEF_FACE_REFINEMENT);
        }

        public Param(UnitDouble maxEdgeLength, Face.RefinementOptions refOptions) {
            this.maxEdgeLength = maxEdgeLength;
            this.refOptions = refOptions;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof Param))
                return false;

            Param p = (Param)obj;
            return maxEdgeLength.equals(p.maxEdgeLength) && refOptions.equals(p.refOptions);
        }
    }

    private final static Logger LOGGER = Logger.getLogger(InfernoGeomBuilder.class.getName());

    private final List<Point3d> d_points;
    private final List<NavTriangle> d_tris;
    private final List<MarkedEdge> d_specialEdges;

    /**
     * A triangle in the navigation mesh with multiple sources. Sources is specified as an array. Each element
     * represents a source. A non-overlapping face had one element. An overlapping face had two elements. A corner where
     * several faces meet as three elements (once for each face involved).
     */
    public static class NavTriangle {
        public final InfernoGeom[] igeoms;
        public int i1, i2, i3;

        public NavTriangle(InfernoGeom[] sources, int v1, int v2, int v3) {
            this.igeoms = sources;
            i1 = v1;
            i2 = v2;
            i3 = v3;
        }

        /**
         * Get the "best" source of this triangle. This is the source with the lowest type priority value.
         */
        public InfernoGeom getBestSource() {
            return pickBestSource(igeoms);
        }

        public int getVert(int ix) {
            switch (ix) {
                case 0:
                    return i1;
                case 1:
                    return i2;
                default:
                    return i3;
            }
        }

        public int[] getEdge(int ix) {
            switch (ix) {
                case 0:
                    return new int[]{i1, i2};
                case 1:
                    return new int[]{i2, i3};
                default:
                    return new int[]{i3, i1};
            }
        }

        public int[] getVerts() {
            return new int[]{i1, i2, i3};
        }

        /**
         * Flip face orientation
         */
        public void flipOrient() {
            // Swapping the first and third vertices reverses the winding, and with it the plane
            // normal.
            int temp = i1;
            i1 = i3;
            i3 = temp;
        }
    }

    /**
     * An edge with a source pointer. This is a boundary which should be marked in the PDE, but doesn't necessarily
     * appear in the resulting navogation mesh. This supports "impassable" navigation mesh edges that subset nav mesh
     * triangles.
     */
    public static class MarkedEdge {
        public final InfernoGeom igeom;
        public final int i1, i2;

        public MarkedEdge(InfernoGeom source, int i1, int i2) {
            this.igeom = source;
            this.i1 = i1;
            this.i2 = i2;
        }
    }

    public InfernoGeomBuilder(List<Point3d> points, List<NavTriangle> tris, List<MarkedEdge> specialEdges) {
        this.d_points = points;
        this.d_tris = tris;
        this.d_specialEdges = specialEdges;
    }

    /**
     * @return Read-only list of 3d-points used by triangles.
     */
    public List<Point3d> getPoints() {
        return Collections.unmodifiableList(d_points);
    }

    /**
     * @return Read-only list of triangles composing the navigation mesh.
     */
    public List<NavTriangle> getTriangles() {
        return Collections.unmodifiableList(d_tris);
    }

    /**
     * @return Special edges which weren't used while constructing the navigation mesh.
     */
    public List<MarkedEdge> getMarkedEdges() {
        return Collections.unmodifiableList(d_specialEdges);
    }

    /**
     * Construct navigation meshes and return plotting geometry. Ordering of parameters is preserved in the return
     * array.
     *
     * @param igeoms Model information to triangulate. List will be modified to add "Constriction" geometry.
     * @param errors List of errors to append to.
     */
    public static InfernoGeomBuilder[] constructMeshes(ITaskProgress progress, List<InfernoGeom> igeoms, List<SimError> errors, double maxOccRadius, Param... params) {
        progress.setMessage(Intl.intl("Constructing meshes"));
        long beginTime = System.nanoTime();

        try (SplitProgress sprog = progress.split(5)) {
            Model mainModel = new Model();
            addGeomToModel(sprog, mainModel, 0, igeoms);
            sprog.incrementParent();

            // Constriction geometry is appended after the original entries. Adding from this
            // offset avoids inserting the original geometry into the model twice.
            int offset = igeoms.size();
            // The constriction search runs on the model before edges are divided and before the
            // model is cloned, so every mesh parameter set shares the same constriction edges.
            getConstrictionGeom(sprog, mainModel, igeoms, maxOccRadius);
            sprog.incrementParent();
            addGeomToModel(sprog, mainModel, offset, igeoms);   // add constriction geometry
            sprog.incrementParent();

            sprog.setMessage(Intl.intl("Triangulating model"));

            // ------ Prepare models with unique mesh size.
            ExecutorService threadPool;
            threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            ExecutorCompletionService<Object> completionService;       // completed tasks (ModelPreparer & Triangulator)
            completionService = new ExecutorCompletionService<>(threadPool);

            // Prepare model
            Model models[] = new Model[params.length];
            // Index 0 reuses mainModel itself rather than a clone. An empty params array throws
            // ArrayIndexOutOfBoundsException here.
            models[0] = mainModel;
            for (int m = 1; m < params.length; m++)
                models[m] = mainModel.clone();

            for (int m = 0; m < params.length; m++) {
                ModelPreparer preparer = new ModelPreparer(models[m], params[m], m);
                // The task is also used as its own result, so future.get() hands back the task
                // object. That is how the loop below tells preparers apart from triangulators.
                completionService.submit(preparer, preparer);
            }

            // Triangulate models
            int tasksSubmitted = params.length;     // tasks submitted to thread pool
            int tasksExecuted = 0;                  // tasks which have executed
            List<ModelPreparer> modelPreparers = new ArrayList<>(); // completed model preparers
            List<Triangulator> triangulators = new ArrayList<>();   // completed triangulators

            // Process completed preparers and triangulate each model.
            while (tasksExecuted < tasksSubmitted) {
                tasksExecuted++;

                Object submittedTask;

                try {
                    Future<Object> future = completionService.take();
                    submittedTask = future.get();
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "InfernoGeomBuilder interrupted.");
                    LOGGER.log(Level.SEVERE, e.toString(), e);
                    // Returning null leaves the thread pool running without shutdown, and callers
                    // must handle a null result.
                    return null;
                } catch (ExecutionException e) {
                    LOGGER.log(Level.SEVERE, e.toString(), e);
                    errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("Navigation mesh construction failed."), Intl.intl("Adjust the model geometry and try again.")));
                    continue;
                }

                if (submittedTask instanceof ModelPreparer) {
                    ModelPreparer mb = (ModelPreparer) submittedTask;
                    modelPreparers.add(mb);

                    // Submit a triangulation task for each face in the prepared model.
                    {
                        int i = 0;
                        for (Face face : mb.d_model.getFaces()) {
                            Triangulator tri = new Triangulator(mb.d_param, face, mb.d_ix, i++);
                            completionService.submit(tri, tri);
                            tasksSubmitted++;
                        }
                    }
                } else {
                    // We were triangulating and received completion without exception.
                    Triangulator triangulator = (Triangulator) submittedTask;
                    triangulators.add(triangulator);
                }
            }
            threadPool.shutdown();

            sprog.incrementParent();
            sprog.setMessage(Intl.intl("Constructing navigation mesh"));

            // Sort triangulators first by their preparer ix, then their triangulator ix. This is to make sure that the
            // ordering of faces isn't different each time the model is computed.
            triangulators.sort(Comparator.comparingInt((Triangulator t) -> t.d_preparerIx).thenComparingInt(t -> t.d_triangulatorIx));

            // Calculate building geometry for each navigation mesh construction. This is a heavyweight operation.
            InfernoGeomBuilder[] geomBuilders = new InfernoGeomBuilder[params.length];
            for (int m = 0; m < params.length; m++) {
                Param param = params[m];
                geomBuilders[m] = extractBuilder(param, modelPreparers, triangulators, igeoms, errors);
            }
            sprog.incrementParent();

            long endTime = System.nanoTime();
            double computeTime = 1d * (endTime - beginTime) * 1E-9;
            LOGGER.log(Level.FINE, String.format("Mesh constructed in %.4f s%n", computeTime));

            return geomBuilders;
        }
    }

    /**
     * Determine human constriction edges. Constriction edges are meant for object geometry, which human beings can slip
     * between.
     *
     * @param igeoms geometry to consider
     * @param radius human radius. Constriction edges are searched for gaps up to twice this value.
     */
    private static void getConstrictionGeom(ITaskProgress progress, Model model, List<InfernoGeom> igeoms, double radius) {
        progress.setMessage(Intl.intl("Calculating constriction edges"));

        ModelConstrictor.IEdgeClassifier ecfr = new ModelConstrictor.IEdgeClassifier() {
            private final Map<EgressBlockage, Boolean> d_blockagesBlocking = new IdentityHashMap<>();
            private final Map<Edge, Boolean> d_boundaryEdges = new IdentityHashMap<>();

            @Override
            public boolean isBoundary(Edge testEdge) {
                // The answer is cached per edge identity, so every later query returns the first
                // result for that edge.
                return d_boundaryEdges.computeIfAbsent(testEdge, edge -> {
                    InfernoGeom[] sources = getSources(igeoms, edge.groups);

                    for (InfernoGeom ig : sources) {
                        // A removable blockage counts as a boundary if any of its discrete speed
                        // values is blocking, whatever priority the other sources have.
                        if (ig.type == InfernoType.REMOVABLE) {
                            // For removable edges, re-evaluate edge to see if it's blocking.
                            boolean blocking = d_blockagesBlocking.computeIfAbsent((EgressBlockage) ig.source, blkg -> {
                                // Assumes every REMOVABLE source is an EgressBlockage that has a
                                // speed modifier. Otherwise the cast or get() throws.
                                SpeedModifier smod = blkg.getProp(EgressBlockage.SPEED_MODIFIER).get();
                                List<DiscreteVariant.Entry<UnitDouble>> entries = smod.value.getDiscreteValues(true);
                                return entries.stream().anyMatch(value -> smod.isBlocking(value.val));
                            });

                            // If any possible value of the blockage is blocking, we consider the entire edge an
                            // obstacle.
                            if (blocking)
                                return true;
                        }
                    }

                    {
                        InfernoGeom ig = pickBestSource(sources);
                        if (ig == null)
                            return false;

                        switch (ig.type) {
                            case BOUNDARY:
                                return true;
                            default:
                                return false;
                        }
                    }
                });
            }

            @Override
            public boolean isInternal(Edge edge) {
                InfernoGeom ig = pickBestSource(igeoms, edge.groups);
                return ig == null || isInternalEdgeType(ig.type);
            }

            @Override
            public boolean canSplit(Edge edge) {
                return true;
            }

            @Override
            public boolean isSplitTarget(Edge edge) {
                InfernoGeom ig = pickBestSource(igeoms, edge.groups);
                if (ig == null)
                    return false;

                switch (ig.type) {
                    case BOUNDARY:
                        return true;
                    default:
                        return false;
                }
            }
        };

        // The search distance is twice the radius, so it finds gaps up to one body width, as
        // documented above.
        List<List<Point3d>> constrictionEdges = ModelConstrictor.findConstrictionEdges(progress, model, ecfr, radius * 2.0);

        // Convert each constriction edge into a polyline.
        List<ICurve> constrictionSegs = new ArrayList<>();
        for (List<Point3d> list : constrictionEdges) {
            // A list with fewer than two points cannot form a segment.
            if (list.size() < 2)
                continue;   // not an edge if no points or just one point

            constrictionSegs.add(new PolyLine(list.toArray(new Point3d[list.size()])));
        }

        // Add constriction edges if there are any to add.
        if (!constrictionSegs.isEmpty())
            igeoms.add(new InfernoGeom(null, InfernoType.CONSTRICTION, GeomUtil.group(constrictionSegs), s_constrProps));
    }

    /**
     * Fully transparent edge colour, so constriction geometry is present but not drawn.
     */
    private static final IPrimProps s_constrProps = new IPrimProps.Edge(new Color(255, 255, 255, 0), 1, 0xFF, 0);

    /**
     * Add navigation geometry from the given offset onward to the model.
     */
    private static void addGeomToModel(ITaskProgress progress, Model model, int offset, List<InfernoGeom> igeoms) {
        progress.setMessage(Intl.intl("Adding geometry to global model"));
        progress.reset(0, igeoms.size());

        for (int m = offset; m < igeoms.size(); m++) {
            progress.incrementAndCheck();

            InfernoGeom ig = igeoms.get(m);
            IGeom geom = ig.geom;
            // The group id is the list index. getSources relies on this, so igeoms must not be
            // reordered or shrunk after geometry is added.
            int groupid = m;

            if (ig.type.face) {
                for (IFace face : GeomUtil.explode(geom, IFace.class)) {
                    merlin.geom.GeomUtil.addFaceToModel(face, model, groupid, 0, 0);
                }
            } else {
                for (ICurve curve : GeomUtil.explode(geom, ICurve.class)) {
                    merlin.geom.GeomUtil.addCurveToModel(curve, model, groupid, 0);
                }
            }
        }
    }

    // ==================== Parallel building mechanics ====================

    private static class ModelPreparer implements Runnable {
        private final Param d_param;
        private final Model d_model;

        /**
         * The index of this ModelPreparer in the completion service.
         */
        public final int d_ix;

        public ModelPreparer(Model model, Param param, int ix) {
            this.d_param = param;
            this.d_model = model;
            this.d_ix = ix;
        }

        @Override
        public void run() {
            // Dividing edges changes this model in place. That is why each param needs its own
            // clone.
            d_model.divideEdges(d_param.maxEdgeLength.getValue(Geometry.LENGTH_UNIT));
        }
    }

    /**
     * Triangulate a single face of a prepared model.
     */
    private static class Triangulator implements Runnable {
        private final Param d_param;
        private final Face d_modelFace;
        private Triangulation d_triangulation;

        /**
         * The index of this Triangulator relative to others made by the same preparer.
         */
        public final int d_triangulatorIx;

        /**
         * The index of the preparer that produced the face.
         */
        private final int d_preparerIx;

        public Triangulator(Param param, Face face, int preparerIx, int triangulatorIx) {
            this.d_param = param;
            this.d_modelFace = face;
            this.d_preparerIx = preparerIx;
            this.d_triangulatorIx = triangulatorIx;
        }

        @Override
        public void run() {
            try {
                d_triangulation = d_modelFace.triangulate(d_param.refOptions);
            } catch (RuntimeException e) {
                // A null triangulation is reported per face when the mesh is extracted.
                LOGGER.log(Level.WARNING, e.toString(), e);
                d_triangulation = null;
            }
        }
    }

    /**
     * Extract edges and triangles from completed Model. This is a single-threaded process.
     */
    private static InfernoGeomBuilder extractBuilder(Param param, Collection<ModelPreparer> modelBuilders, Collection<Triangulator> triangulators, List<InfernoGeom> igeoms, List<SimError> errors) {
        // Get prepared model for param.
        Model model = null;
        for (ModelPreparer mb : modelBuilders) {
            // Params are matched by identity, not equals. Two equal Param objects passed as
            // separate entries still each get their own model.
            if (mb.d_param == param) {
                model = mb.d_model;
                break;
            }
        }

        // Get any triangulators for param.
        List<Triangulator> modelTriangulators = new ArrayList<>(model == null ? 10 : model.getFaces().size());
        for (Triangulator tri : triangulators) {
            if (tri.d_param == param)
                modelTriangulators.add(tri);
        }

        LinkedHashMap<Point3d, Integer> ptIxMap = new LinkedHashMap<>();
        List<MarkedEdge> markedEdges = new ArrayList<>();
        List<NavTriangle> navTris = new ArrayList<>();

        // Construct list of marked edges using edges from the model.
        assert model != null;
        if (model != null) {
            for (Edge edge : model.getEdges()) {
                int i1, i2;
                // Points are deduplicated by value through Point3d.equals, so edge and triangle
                // vertices at identical coordinates share one index. Points that differ only by
                // rounding stay separate.
                i1 = getPointIx(edge.v1.loc, ptIxMap);
                i2 = getPointIx(edge.v2.loc, ptIxMap);

                InfernoGeom eSource = pickBestSource(igeoms, edge.groups);
                // Assumes every model edge has at least one group. An empty group list makes
                // eSource null and this line throws a NullPointerException.
                if (!isInternalEdgeType(eSource.type))
                    markedEdges.add(new MarkedEdge(eSource, i1, i2));
            }
        }

        // Construct list of NavTriangles using triangles from triangulator.
        for (Triangulator triangulator : modelTriangulators) {
            // Add a navigation triangle for each triangle constructed by the triangulator.
            InfernoGeom[] sources = getSources(igeoms, triangulator.d_modelFace.groups);

            // A null or empty triangulation means the face failed. It is reported and skipped, so
            // the resulting mesh has a hole there.
            if (triangulator.d_triangulation == null || triangulator.d_triangulation.tris.length == 0) {
                // Triangulation failed

                // Attempt to find the respective room such that we can give them a decent error.
                InfernoGeom bestSource = pickBestSource(sources);
                // A user-facing error is raised only when the source can be tied to a model
                // object. Otherwise only a log warning is written.
                if (bestSource != null && bestSource.source instanceof IMerlinObj) {
                    String name = bestSource.source instanceof INamed ? ((INamed) bestSource.source).getName() : bestSource.source.toString();

                    Function<Point3d, String> format = p -> String.format("(%s, %s, %s)", Global.format(p.x), Global.format(p.y), Global.format(p.z));

                    AABox bounds = triangulator.d_modelFace.getBounds();
                    String msg = String.format(Intl.intl("Triangulation failed in room, \"%1$s\", in the region, {%2$s -> %3$s} m."), name, format.apply(bounds.getMin()), format.apply(bounds.getMax()));
                    String fix = Intl.intl("Adjust the geometry of the room in this location or possibly redraw the room.");
                    errors.add(new SimError(SimError.Level.MODERATE, msg, fix, bestSource.source));
                } else
                    LOGGER.log(Level.WARNING, "Triangulation failed");
                continue;
            } else {
                assert sources.length > 0;
            }

            Point3d points[] = triangulator.d_triangulation.verts;
            int[] tris = triangulator.d_triangulation.tris;

            for (int n = 0; n < tris.length; n += 3) {
                Point3d p1 = points[tris[n + 0]];
                Point3d p2 = points[tris[n + 1]];
                Point3d p3 = points[tris[n + 2]];

                // Add triangle for the given points. The navigation mesh is just triangles, so just add the triangle.
                int i1, i2, i3;
                {
                    i1 = getPointIx(p1, ptIxMap);
                    i2 = getPointIx(p2, ptIxMap);
                    i3 = getPointIx(p3, ptIxMap);
                }

                navTris.add(new NavTriangle(sources, i1, i2, i3));
            }
        }

        // LinkedHashMap keeps insertion order, so each point's list position equals the index
        // getPointIx gave it.
        List<Point3d> allPoints = new ArrayList<>(ptIxMap.keySet());

        theTimer timer = new theTimer();
        NavModel nm = new NavModel(navTris, allPoints);
        ensureProperFaceOrient(nm);
        LOGGER.log(Level.FINE, String.format("Ensured proper face orient: %g s%n", timer.curr()));

        return new InfernoGeomBuilder(allPoints, navTris, markedEdges);
    }

    private static class NavModel {
        public final List<NavTriangle> tris;
        public final List<Point3d> verts;
        public final Map<NavEdge, NavTriangle[]> edgeAdj;

        public NavModel(List<NavTriangle> tris, List<Point3d> verts) {
            this.tris = tris;
            this.verts = verts;
            this.edgeAdj = calcEdgeAdj(tris);
        }

        private static Map<NavEdge, NavTriangle[]> calcEdgeAdj(List<NavTriangle> tris) {
            Function<? super NavEdge, NavTriangle[]> absentFunc = e -> new NavTriangle[]{null, null};
            Map<NavEdge, NavTriangle[]> result = new HashMap<>();
            for (NavTriangle tri : tris) {
                int[] v = {tri.i1, tri.i2, tri.i3};
                for (int m = 0; m < 3; m++) {
                    // Edges are keyed without direction, so the two triangles sharing an edge meet
                    // under one key whichever way each one walks it.
                    NavEdge nedge = new NavEdge(v[m], v[(m + 1) % 3]);
                    NavTriangle[] atris = result.computeIfAbsent(nedge, absentFunc);

                    // Only two slots are kept: a third triangle on the same edge overwrites slot
                    // 1, so non-manifold edges keep the first and last triangles seen.
                    if (atris[0] == null)
                        atris[0] = tri;
                    else
                        atris[1] = tri;
                }
            }
            return result;
        }

        public NavTriangle getAdjTri(NavTriangle tri, int edgeIx) {
            NavEdge edge;
            switch (edgeIx) {
                case 0:
                    edge = new NavEdge(tri.i1, tri.i2);
                    break;
                case 1:
                    edge = new NavEdge(tri.i2, tri.i3);
                    break;
                default:
                    edge = new NavEdge(tri.i3, tri.i1);
                    break;
            }

            NavTriangle[] atris = edgeAdj.get(edge);
            assert atris != null;
            // Returns null for a boundary edge (slot 1 still empty) and when the triangle was
            // pushed out of both slots by later triangles on a non-manifold edge.
            if (atris[0] == tri)
                return atris[1];
            else if (atris[1] == tri)
                return atris[0];
            return null;
        }

        public Plane3d getPlane(NavTriangle tri) {
            return new Plane3d(true, verts.get(tri.i1), verts.get(tri.i2), verts.get(tri.i3));
        }
    }

    /**
     * Edge identified by point indices.
     */
    private static class NavEdge {
        public final int e1, e2;

        public NavEdge(int e1, int e2) {
            this.e1 = e1;
            this.e2 = e2;
        }

        public int hashCode() {
            // Order-independent hash, so (a,b) and (b,a) land in the same bucket, matching equals,
            // which treats an edge and its reverse as the same edge.
            return 0x023498f3 ^ (e1 + e2);
        }

        public boolean equals(Object obj) {
            return ((obj == this) ||
                    (obj instanceof NavEdge &&
                            ((((NavEdge) obj).e1 == e1 && ((NavEdge) obj).e2 == e2) ||
                            (((NavEdge) obj).e1 == e2 && ((NavEdge) obj).e2 == e1))));
        }
    }

    /**
     * Ensure navigation mesh is properly oriented. Faces pointing down are flipped, then faces whose orientation is
     * inconsistent with their neighbors are flipped.
     *
     * @return True if model was modified to repair itself. This is a warning! Your model should be consistent!
     */
    public static boolean ensureProperFaceOrient(NavModel model) {
        boolean modified = false;

        // Flip flat faces that point down.
        Collection<NavTriangle> downFaces = findFlatFacesThatPointDown(model);
        // Down faces must be flipped before the consistency pass, because that pass treats every
        // near-horizontal face as a correct seed.
        for (NavTriangle face : downFaces) {
            face.flipOrient();
            modified = true;
        }

        // Flip faces whose orientation is inconsistent with their neighbors.
        Collection<NavTriangle> invalid = new LinkedHashSet<>();   // face has an unused edge, can't be used for navigation
        // The unknown collection is passed as null, so faces that cannot be reached from a seed
        // are silently left as they are.
        findInconsistentFaces(model, invalid, null);
        for (NavTriangle face : invalid) {
            face.flipOrient();
            modified = true;
        }

        if (modified)
            LOGGER.log(Level.WARNING, String.format("Fixed face orientation: %d downward; %d side%n", downFaces.size(), invalid.size()));

        return modified;
    }

    /**
     * Find faces whose normal is within rad89 of straight down.
     */
    private static Collection<NavTriangle> findFlatFacesThatPointDown(NavModel m) {
        // Starts as the shared immutable empty set, and a real deque is made only on the first
        // hit. The caller must only iterate the result and call size on it, never add to it.
        Collection<NavTriangle> downFaces = Collections.EMPTY_SET;

        Vector3d down = new Vector3d(0, 0, -1);
        // The value 0.7766715171374766 rad is about 44.5 degrees, so faces steeper than that from
        // straight down are not treated as down-facing.
        double rad89 = 0.7766715171374766;  // about 44.5 degrees

        for (NavTriangle f : m.tris) {
            if (m.getPlane(f).getNormal().angle(down) <= rad89) {
                if (downFaces.isEmpty()) {
                    downFaces = new ArrayDeque<>();
                    LOGGER.log(Level.WARNING, "Downward facing face detected.");
                }

                downFaces.add(f);
            }
        }

        return downFaces;
    }

    private static void findInconsistentFaces(NavModel m, Collection<NavTriangle> invalid, Collection<NavTriangle> unknown) {
        Collection<NavTriangle> unknownFaces = new LinkedHashSet<>(m.tris);     // face whose orient is undetermined
        Deque<NavTriangle> goodFaces = new ArrayDeque<>();
        Collection<NavTriangle> invalidFaces = new LinkedHashSet<>();  // face has an unused edge, can't be used for navigation

        Vector3d up = new Vector3d(0, 0, 1);
        Vector3d down = new Vector3d(0, 0, -1);
        double rad89 = 0.7766715171374766;

        // Seeds are faces within about 44.5 degrees of up or down. Down-facing faces are assumed
        // to have been flipped already by findFlatFacesThatPointDown, so every seed is taken as
        // correctly oriented.
        for (NavTriangle f : unknownFaces) {
            Plane3d plane = m.getPlane(f);
            if (plane.getNormal().angle(up) <= rad89 ||
                    plane.getNormal().angle(down) <= rad89) {
                goodFaces.add(f);
            }
        }

        // Any face left in unknownFaces after the traversal has no path to a seed, and its
        // orientation is never changed.
        unknownFaces.removeAll(goodFaces);

        // Find adjacent tri
        Collection<NavTriangle> visited = new LinkedHashSet<>(goodFaces);
        Deque<ConnectedFace> toTest = new ArrayDeque<>();

        // The seeds are already in visited from its constructor. This add is redundant but does no
        // harm.
        for (NavTriangle f : goodFaces) {
            visited.add(f);
            for (ConnectedFace cf : getNeighborFaces(m, f, true)) {
                if (!visited.contains(cf.face))
                    toTest.add(cf);
            }
        }

        // Process faces
        while (!toTest.isEmpty()) {
            ConnectedFace connection = toTest.removeFirst();
            // A face can be queued several times through different neighbours. Only the first
            // visit sets its goodness, which makes the result depend on the breadth-first order
            // from the seeds.
            if (visited.contains(connection.face)) {
                // Processed already
                continue;
            }

            int[] fromEdge = connection.fromEdge;
            // Two consistently oriented neighbours walk a shared edge in opposite directions. If
            // this face walks the edge the same way as the face it was reached from, its
            // orientation is the opposite of that face.
            boolean sameEdgeUse = getEdgeUse(connection.face, fromEdge);

            boolean testFaceIsGood;
            // Goodness spreads outward from the near-horizontal seed faces. A face reached from a
            // bad face with opposite edge use is also bad, so flips carry across the whole
            // connected region.
            if (!sameEdgeUse)
                testFaceIsGood = connection.fromFaceIsGood;
            else
                testFaceIsGood = !connection.fromFaceIsGood;

            unknownFaces.remove(connection.face);
            if (!testFaceIsGood)
                invalidFaces.add(connection.face);

            visited.add(connection.face);

            for (ConnectedFace cf : getNeighborFaces(m, connection.face, testFaceIsGood)) {
                if (!visited.contains(cf.face))
                    toTest.add(cf);
            }
        }

        if (invalid != null)
            invalid.addAll(invalidFaces);
        if (unknown != null)
            unknown.addAll(unknownFaces);
    }

    /**
     * @return True if vertex order is used. False if flipped.
     * @throws IllegalArgumentException If specified edge is not used by face.
     */
    private static boolean getEdgeUse(NavTriangle f, int[] e) {
        for (int m = 0; m < 3; m++) {
            int v1 = f.getVert(m);
            int v2 = f.getVert((m + 1) % 3);

            if (v1 == e[0] && v2 == e[1])
                return true;
            else if (v1 == e[1] && v2 == e[0])
                return false;
        }
        throw new IllegalArgumentException("Face isn't using that edge.");
    }

    /**
     * Get the triangles adjacent to a face across each of its edges.
     */
    private static Collection<ConnectedFace> getNeighborFaces(NavModel model, NavTriangle f, boolean fIsGood) {
        Collection<ConnectedFace> neighbors = new ArrayList<>(3);
        for (int m = 0; m < 3; m++) {
            NavTriangle atri = model.getAdjTri(f, m);
            if (atri != null) {
                int[] edge = f.getEdge(m);
                neighbors.add(new ConnectedFace(fIsGood, edge, atri));
            }
        }

        return neighbors;
    }

    private final static class ConnectedFace {
        public final boolean fromFaceIsGood;
        public final int[] fromEdge;
        public final NavTriangle face;

        public ConnectedFace(boolean fromFaceIsGood, int[] fromEdge, NavTriangle face) {
            this.fromFaceIsGood = fromFaceIsGood;
            this.fromEdge = fromEdge;
            this.face = face;
        }
    }

    /**
     * An edge that does not appear in the PDE mesh.
     */
    private static boolean isInternalEdgeType(InfernoType type) {
        // Door and boundary edges are kept as marked edges. Every other type is treated as
        // internal.
        return !type.door && type != InfernoType.BOUNDARY;
    }

    private static int getPointIx(Point3d p, LinkedHashMap<Point3d, Integer> ptIxMap) {
        Integer ix = ptIxMap.get(p);
        if (ix == null) {
            ix = ptIxMap.size();
            ptIxMap.put(p, ix);
        }
        return ix;
    }

    // =========================================================================

    /**
     * @return The source for each specified group id.
     */
    public static InfernoGeom[] getSources(List<InfernoGeom> igeoms, int[] groupIds) {
        // Each group id is an index into igeoms, because addGeomToModel uses the list position as
        // the group id. Ids outside the list throw IndexOutOfBoundsException.
        InfernoGeom[] sources = new InfernoGeom[groupIds.length];
        for (int m = 0; m < groupIds.length; m++) {
            sources[m] = igeoms.get(groupIds[m]);
        }

        return sources;
    }

    /**
     * Return the 'best' InfernoGeom from a list of sources. A navigation mesh edge can be an edge used by several
     * features. Navigation interpets only the best feature. This feature is generally used for navigational processing.
     *
     * @param groupIds Identifiers of geometry groups
     */
    public static InfernoGeom pickBestSource(List<InfernoGeom> igeoms, int[] groupIds) {
        return pickBestSource(getSources(igeoms, groupIds));
    }

    /**
     * Return the 'best' InfernoGeom from a list of sources. A navigation mesh edge can be an edge used by several
     * features. Navigation interpets only the best feature. This feature is generally used for navigational processing.
     */
    public static InfernoGeom pickBestSource(InfernoGeom[] sources) {
        InfernoGeom bestSource = null;
        for (InfernoGeom source : sources) {
            // Using strict less-than keeps the first source on equal priority, so the source order
            // decides ties.
            if (bestSource == null || source.type.priority < bestSource.type.priority)
                bestSource = source;
        }

        return bestSource;
    }
}
