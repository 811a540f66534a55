/*
 * Builds a floor room from imported scene geometry around a picked point. run executes extractRoom
 * as a long read task. extract starts from a padded rectangle at the pick height around all
 * relevant geometry, then projects geometry curves onto that plane, nearest first, until the face
 * holding the pick point is bounded by scene curves rather than the rectangle. completeFace then
 * adds the rest of the nearby geometry, and closeGaps closes small openings. run adds the
 * resulting room in one undo step under a write lock, and the shared TaskProgress carries progress
 * through every loop.
 */
package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.GeomUtil;
import merlin.geom.ModelConstrictor;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 * try and extract a 2d floor polygon from the given location
 */
public class ExtractFloor2D extends AMerlinOp {
    //==============================================================================
    //  Data
    //==============================================================================

    private final TaskProgress d_progress = new TaskProgress();
    private Point3d d_pickLoc = null;
    /**
     * When true, hidden geometry counts toward the global bounds and the locator searches pass
     * level 1 instead of 0.
     */
    private boolean d_searchHidden = false;
    /**
     * Largest gap width handed to CloseGapsAction, in meters; the constructor always replaces the
     * one-inch default.
     */
    private double d_closeGapSize = Util.inchesToMeters(1.0);

    //==============================================================================
    //  Constructor
    //==============================================================================

    public ExtractFloor2D(Point3d pickLoc, double closeGapSize) {
        d_pickLoc = pickLoc;
        d_closeGapSize = closeGapSize;
    }

    public TaskProgress getProgress() {
        return d_progress;
    }

    protected void checkCancelled() {
        d_progress.check();
    }

    //==============================================================================
    //  Behavior
    //==============================================================================

    @Override
    public void run(MerlinApp app, MerlinData md) {
        if (d_pickLoc == null) return;

        d_progress.reset();
        Optional<Nullable<EgressRoom>> optRoom = execLongReadTaskNoThrowOpt(app.getMainFrame(), md,
                Intl.intl("Extracting Room"), d_progress,
                () -> extractRoom(md));

        // An empty task result or a null room ends the action before the write lock and undo step
        // are opened.
        if(optRoom.isEmpty() || optRoom.get().val == null) {
        	return;
        }
        
        EgressRoom room = optRoom.get().val;

        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Extract Room"));
            EgressRoom newRoom = room;

            room.setColor(theUtil.newRandomColor());
            // extractRoom named the room with the generator's current name, so advancing it here
            // keeps the next extracted room from reusing that name.
            md.roomNameGen.nextName();

            List<EgressRoom> toClean = new ArrayList<>();
            toClean.add(newRoom);
            
            //Now subtract
            List<EgressRoom> toSelect = new ArrayList<>();
            
            // Collects the rooms SubtractAction reports as produced from the new room, so they can
            // be selected if the new room itself leaves the data.
            BiConsumer<EgressRoom, EgressRoom> selectFunc = (parentRoom, childRoom) -> {
            	if(parentRoom.equals(newRoom))
            		toSelect.add(childRoom);
            };

            NewCompUtil.addEgressComp(md, false, new IEgressComp[]{newRoom});
            SubtractAction.subtract(app, md, 0, toClean::add, selectFunc, newRoom);
            Undo.insertUndoEntry_restoreSelection(md);
             
            // A room still owned by md is selected directly; otherwise its pieces from the
            // subtraction are selected.
            if(newRoom.getDomain() == md) {
            	md.selection.set(room);
            }else {
            	md.selection.set(toSelect);
            }

            EgressRoom.cleanup(md, toClean);

            Undo.end(md);
        }
    }

    private EgressRoom extractRoom(MerlinData md) {
        Face extractedFace = extract(md);
        if (extractedFace == null) return null;

        Model model = new Model();
        model.addFace(extractedFace, new int[]{0});

        // The extracted model holds one face. Each edge is tagged group 1 when isBoundaryEdge
        // holds and group 0 otherwise, and every vertex is tagged group 0, before the model
        // becomes the room's geometry.
        int[] boundGroup     = new int[]{1};
        int[] nonBoundGroup  = new int[]{0};

        for (Edge edge : model.getEdges()) {
            edge.groups = isBoundaryEdge(edge) ? boundGroup : nonBoundGroup;
        }
        for (Vertex vert : model.getVerts()) {
            vert.groups = nonBoundGroup;
        }

        // Create an egress room from the model
        EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), model);
        return room;
    }

    private static boolean isBoundaryEdge(Edge edge) {
        // An edge in group 0 counts as boundary when it touches any face; an edge outside group 0
        // counts only when exactly one face uses it.
        return (edge.partOfGroup(0) && !edge.faces.isEmpty()) || (!edge.partOfGroup(0) && edge.faces.size() == 1);
    }

    private Face closeGaps(Model model) {
        // Only group 1 edges, which are the projected scene curves, act as boundaries and split
        // targets; no edge is internal and every edge may be split. Afterwards the face containing
        // the pick location is returned, or null if gap closing left no such face.
        model = CloseGapsAction.closeGaps(d_progress.validateOnly(), model, d_closeGapSize, new ModelConstrictor.IEdgeClassifier() {
            public boolean isBoundary(Edge edge) {
                return edge.partOfGroup(1);
            }

            public boolean isInternal(Edge edge) {
                return false;
            }

            public boolean canSplit(Edge edge) {
                return true;
            }

            public boolean isSplitTarget(Edge edge) {
                return isBoundary(edge);
            }

        });
        return model.findFace(d_pickLoc);
    }

    private Face extract(MerlinData md) {
        AABox globalBB = new AABox();
        for (ImportedGeom geom : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            checkCancelled();
            // Only geometry whose getNumPrims(2) count is positive, and that is visible unless
            // d_searchHidden is set, widens the global bounds.
            if (geom.getGeom().getNumPrims(2) > 0 && (d_searchHidden || md.isVisible(geom))) {
                globalBB.add(geom.getBounds());
            }
        }

        int outerid = 0;

        // Build the initial face bounding polygon
        Model model = ExtractFloor2DSel.getStartModel(globalBB, d_pickLoc.z, outerid);
        // getStartModel returns null when the bounds are invalid or have no XY extent.
        if (model == null) {
            return null;
        }

        Face testFace = model.findFace(d_pickLoc);
        // A pick point outside the padded rectangle leaves no containing face.
        if (testFace == null) {
            return null;
        }

        // Update the bounds based on the size of the initial bounding polygon
        AABox faceBounds = testFace.getBounds();
        // From here the XY extent is the padded rectangle, while the Z range still spans all
        // qualifying geometry, so searches find geometry at any height.
        globalBB = new AABox(faceBounds.getMinX(), faceBounds.getMinY(), globalBB.getMinZ(), faceBounds.getMaxX(), faceBounds.getMaxY(), globalBB.getMaxZ());

        // Maps every point (x, y, z) to (x, y, pick z), flattening curves onto the pick plane;
        // with pick z 1.5, the point (3, 4, 7) becomes (3, 4, 1.5).
        Matrix4d projectionXform = new Matrix4d(1,0,0,0, 0,1,0,0, 0,0,0,d_pickLoc.z, 0,0,0,1);
        int groupid = 1;

        // Geometry already added to the model
        Set<ImportedGeom> closedGeoms = new IdentityHashSet<>();

        // Each pass widens the search box by one hundredth of the larger global extent, so by pass
        // 100 it reaches the full extent on each side of the pick point.
        int maxit = 100;
        for (int it = 1; it <= maxit; it++) {

            Collection<ImportedGeom> searchSet = getSearchSet(md, globalBB, it, maxit, closedGeoms);
            Collection<ImportedGeom> sortedGeoms = sortGeoms(md, searchSet);

            Iterator<ImportedGeom> lineIt = sortedGeoms.iterator();
            while (lineIt.hasNext()) {
                checkCancelled();
                ImportedGeom startGeom = lineIt.next();
                // add returns false for geometry already projected in an earlier pass, which is
                // then skipped.
                if (!closedGeoms.add(startGeom)) continue;

                List<LineSeg> projCurves = getProjCurves(md, startGeom, projectionXform);
                for (LineSeg ls : projCurves) {
                    GeomUtil.addCurveToModel(ls, model, groupid, 0);
                }

                Face face = model.findFace(d_pickLoc);
                // A pick face whose outer loop starts with a scene-curve edge is no longer bounded
                // by the start rectangle, meaning the added curves already enclose the pick point.
                if (!isOuterFace(face, outerid)) {
                    // add geom until it closes a face
                    return completeFace(md, model, face, groupid, outerid, projectionXform, globalBB, closedGeoms);
                } else {
                     // Faces away from the pick point are deleted, so later curves only split the
                     // face that matters.
                     if (model.getFaces().size() > 1) {
                        for(Face objFace : new ArrayList<>(model.getFaces())){
                            if(objFace != face) model.deleteFace(objFace, true, true);
                        }
                    }
                }
            }
        }

        // Reached after all 100 passes without enclosing the pick point; gap closing may still
        // close the boundary.
        return closeGaps(model);
    }

    public static boolean isFiltered(MerlinData md, ImportedGeom geom) {
        // Geometry is kept only when its bounds, scaled by 1.000001, overlap at least partly the
        // clipping region of some visible floor; with no visible floors everything is filtered,
        // and the bounds are computed only once a visible floor is reached.
        if (geom.isIgnoredInModelGeneration()) return true;

        AABox bounds = null;
        for (Floor floor : md.floors.getMembers(Floor.class)) {
            if (!floor.isVisible()) continue;
            ConvexHull ch = md.floors.getClippingRegion(floor);

            // set the bounds once per function call
            if (bounds == null) bounds = geom.getBounds().scale(1.000001);

            if (ch.containsAtLeastPart(bounds)) return false;
        }

        return true;
    }

    public static Collection<ImportedGeom> findSceneGeom(final MerlinData md, ITest<AABox> test, boolean searchHidden) {

        Predicate<ImportedGeom> filter = new Predicate<ImportedGeom>() {
            @Override
            public boolean test(ImportedGeom o) {
                return !isFiltered(md, o);
            }
        };

        CollResult<IDisplayableGeomSrc, ImportedGeom> result = new CollResult<>(ImportedGeom.class, filter);

        // Passes level 1 when searchHidden is set and 0 otherwise, the same choice getSearchSet
        // makes; results pass through the filter before being copied into a new list.
        md.geomLocation.getLocator().find(test, result, searchHidden ? 1 : 0);

        return new ArrayList<>(result.coll);
    }

    private static boolean isOuterFace(Face face, int outerid) {
        FaceLoop outerLoop = face.outerLoop();
        // Only the first edge of the outer loop is tested, so a loop mixing group 0 and other
        // edges is classified by whichever comes first; an empty loop is never outer.
        return !outerLoop.edges.isEmpty() && ((EdgeUse) outerLoop.edges.get(0)).edge.partOfGroup(outerid);
    }

    private static void setZExtents(AABox bb, double minz, double maxz) {
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();
        min.z = minz;
        max.z = maxz;
        // Writes the changed corners back with set, so the caller's box is updated in place.
        bb.set(min, max);
    }

    // Adds the scene geometry overlapping the given face (over the full height of the global bounds)
    // to the model, keeping only the face that contains the pick location, then closes gaps.
    private Face completeFace(MerlinData md, Model model, Face inputFace, int testID, int globalFaceID, Matrix4d projXform, AABox globalBB, Set<ImportedGeom> closedGeoms) {

        // The search covers the XY bounds of the face enclosing the pick point over the full
        // global height, with a 1e-06 tolerance; geometry already added in extract is skipped
        // below.
        AABox bb = new AABox(inputFace.getBounds());
        setZExtents(bb, globalBB.getMinZ(), globalBB.getMaxZ());
        ITest<AABox> test = new AABoxTest(bb, 1e-06);

        Collection<ImportedGeom> igeoms = findSceneGeom(md, test, d_searchHidden);
        for (ImportedGeom geom : igeoms) {
            if (closedGeoms.contains(geom)) continue;

            for (LineSeg ls : getProjCurves(md, geom, projXform)) {
                GeomUtil.addCurveToModel(ls, model, testID, 0);
            }

            // After each geometry, faces other than the one holding the pick point are deleted.
            if (model.getFaces().size() > 1) {
                Face face = model.findFace(d_pickLoc);
                for(Face objFace : new ArrayList<>(model.getFaces())){
                    if(objFace != face) model.deleteFace(objFace, true, true);
                }
            }
        }

        return closeGaps(model);
    }

    private static List<LineSeg> getProjCurves(MerlinData md, ImportedGeom geom, Matrix4d projXform) {
        Collection<LineSeg> curves = getCurves(md, geom);
        List<LineSeg> projCurves = new ArrayList<>(curves.size());

        TransformInfo ti = new TransformInfo(projXform);
        for (LineSeg curve : curves) {
            // Each segment is mapped through the projection, so its endpoints land on the pick
            // plane.
            LineSeg projCurve = curve.transform(ti, 0);
            projCurves.add(projCurve);
        }

        return projCurves;
    }

    // Grows a search box around the pick location to pick up the closest geom that will complete the boundary face
    private Collection<ImportedGeom> getSearchSet(MerlinData md, AABox globalBB, int iteration, int maxIterations, Set<ImportedGeom> closed) {
        // Example: with global bounds 20 by 10 and iteration 5 of 100, mult is 0.05, dx 1 and dy
        // 0.5, so dist is 1 and the search box spans 2 by 2 around the pick point over the full
        // global height.
        double mult = (double)iteration / (double)maxIterations;
        double dx = globalBB.getWidth() * mult;
        double dy = globalBB.getDepth() * mult;
        double dist = Math.max(dx, dy);

        AABox searchBox = new AABox(d_pickLoc.x - dist, d_pickLoc.y - dist, globalBB.getMinZ(),
                                    d_pickLoc.x + dist, d_pickLoc.y + dist, globalBB.getMaxZ());
        ITest<AABox> test = new AABoxTest(searchBox, 1e-06);

        final List<ImportedGeom> geoms = new ArrayList<>();
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                // Geometry already projected or rejected by isFiltered is left out.
                if (obj instanceof ImportedGeom && !closed.contains(obj) && !isFiltered(md, (ImportedGeom)obj)) {
                    geoms.add((ImportedGeom)obj);
                }
            }
        };
        md.geomLocation.getLocator().find(test, result, d_searchHidden ? 1 : 0);

        if (geoms.isEmpty()) return Collections.emptyList();
        return geoms;
    }

    private static Collection<LineSeg> getCurves(MerlinData md, ImportedGeom obj) {
        IGeom geom = obj.getGeom().flatten().getLocalGeom();
        // Flattens the geometry and converts it to line segments, passing the model's edgeError
        // setting.
        return thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(md.simParams.edgeError, geom);
    }

    // Sorts search geometry by approximate distance to pick location.
    private Collection<ImportedGeom> sortGeoms(MerlinData md, Collection<ImportedGeom> geoms) {

        // Keys are squared distances from the vertical line through the pick point to each
        // geometry's nearest segment, so iteration visits the nearest geometry first. Geometry
        // with no segment result is dropped, and two geometries at exactly equal distance share a
        // key, leaving only the later one for this pass.
        TreeMap<Double, ImportedGeom> map = new TreeMap<>();
        Point3d linep = d_pickLoc;
        Vector3d linedir = new Vector3d(0,0,1);
        Point3d closestOnLine1 = new Point3d();
        Point3d closestOnLine2 = new Point3d();

        for (ImportedGeom obj : geoms) {
            double closestDist = Double.MAX_VALUE;

            for (LineSeg curve : getCurves(md, obj)) {
                checkCancelled();
                if (Inter3D.lineLineSegProximity(closestOnLine1, closestOnLine2, linep, linedir, curve.evaluate(0), curve.evaluate(1))) {
                    double dist = closestOnLine1.distanceSquared(closestOnLine2);
                    if (dist < closestDist) {
                        closestDist = dist;
                    }
                }
            }

            if (closestDist != Double.MAX_VALUE) {
                map.put(closestDist, obj);
            }
        }

        return map.values();
    }
}
