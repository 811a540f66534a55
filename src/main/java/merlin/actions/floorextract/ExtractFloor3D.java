package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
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
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class ExtractFloor3D extends AMerlinOp
{
	private final TaskProgress d_progress;
	private ImportedGeom d_pickGeom; // geometry we intersected with when user clicked
	private Point3d d_pickLoc; // intersection location on object when user clicked
	private double d_maxSlopeRad; // max slope for faces to be considered part of the floor
	private boolean d_slopeInclusive; // should d_maxSlopeRad be inclusive
	private int d_searchOptions; // which geometry should we be looking at
	private double d_headHeight; // height of room (max vertical extrusion)
	private double d_closeGapSize; // max gap to close

	/**
	 * Create an extract floor action for the picked location.
	 */
	public ExtractFloor3D(ImportedGeom pickGeom, Point3d pickLoc, double maxSlopeRad, double maxHeadHeight, double closeGapSize)
	{
		d_progress = new TaskProgress();
		d_pickGeom = null;
		d_pickLoc = null;
		d_maxSlopeRad = 1.4835298641951802; // 85 degrees
		d_slopeInclusive = false; // Exclusive to avoid capturing vertical faces
		d_searchOptions = 3;
		d_headHeight = 1.8; // 1.8 m is a reasonable default.
		d_closeGapSize = 0.0; // default: no gap closing

		d_pickGeom = pickGeom;
		d_pickLoc = pickLoc;
		d_maxSlopeRad = maxSlopeRad;
		d_headHeight = maxHeadHeight;
		d_closeGapSize = closeGapSize;
	}

	protected TaskProgress getProgress()
	{
		return d_progress;
	}

	protected void checkCancelled()
	{
		d_progress.check();
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// Without both a pick geom and a pick location, nothing is done.
		if (d_pickGeom == null || d_pickLoc == null) return;
		
		theTimer timer = new theTimer();

		try
		{
			d_progress.reset();
			Model result = execLongReadTask(app.getMainFrame(), md, 
				Intl.intl("Extracting Room"), d_progress, 
				() -> findFloor(md, d_maxSlopeRad, d_slopeInclusive, d_headHeight, d_searchOptions, d_pickGeom, d_pickLoc));
	
			// Runs only after the background task has completed; cancellation and extraction
			// errors return before this point.
			addRooms(app, md, d_pickLoc, result);
		}
		catch (CancellationException c)
		{
			// no message
			return;
		}
		catch (ExecutionException e)
		{
			if (e.getCause() instanceof ExtractException)
			{
				JOptionPane.showMessageDialog(app.getActiveFrame(), e.getLocalizedMessage(),
						Intl.intl("Error Extracting Room"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			else
			{
				// Unexpected exception
				throw new RuntimeException(e.getCause());
			}
		}
		System.out.println("Elapsed: " + timer.curr());
	}

//================================================================================================================================================================
	private static class FaceExtraction
	{
		private final Map<ImportedGeom, Integer> geomGroupidMap;
		private final Model model;

		public FaceExtraction(Map<ImportedGeom, Integer> geomGroupidMap, Model model)
		{
			this.geomGroupidMap = geomGroupidMap;
			this.model = model;
		}

		public Model.Group getGroup(ImportedGeom geom)
		{
			Integer id = geomGroupidMap.get(geom);
			if (id == null) return null;
			return model.getGroup(id);
		}
	}
	
	public void addRooms(MerlinApp app, MerlinData md, Point3d loc, Model result)
	{
		try (MerlinData.WriteLock l = md.lockWrite())
		{
			Undo.begin(Intl.intl("Extract Room"));

			//mark all non-boundary parts of this extraction
			int[] boundGroup = new int[] { 1};
			int[] nonBoundGroup =new int[] { 0};
			
			//TODO this might violate locks?
			for (Face f : result.getFaces())
				f.groups = nonBoundGroup;
			for (Edge f : result.getEdges())
				f.groups = (isBoundaryEdge(f) ? boundGroup : nonBoundGroup);
			for (Vertex f : result.getVerts())
				f.groups = nonBoundGroup;
				
			// Must follow the group marking above, because closeGaps reads group 1 to decide where
			// the flood fill stops.
			Model resultModel = closeGaps(result, loc); 
			
			//add the room
			EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), resultModel);
			room.setColor(theUtil.newRandomColor());
			md.roomNameGen.nextName();
				
			List<EgressRoom> toClean = new ArrayList<>();
			toClean.add(room);
			
			List<EgressRoom> toSelect = new ArrayList<>();
			BiConsumer<EgressRoom,EgressRoom> selectFunc = (r,d) -> {
				if (r.equals(room)) toSelect.add(d);
			};
			
			NewCompUtil.addEgressComp(md, false, new IEgressComp[] {room});
				
			SubtractAction.subtract(app, md, 0, toClean::add, selectFunc, new EgressRoom[] {room});
			
			Undo.insertUndoEntry_restoreSelection(md);
				
			// If the room is still in the domain after subtraction, it is selected itself.
			// Otherwise selectFunc has gathered the pieces derived from it, and those are selected
			// instead.
			if (room.getDomain() == md)
				md.selection.set(room); //select newly created room
			else
				md.selection.set(toSelect); //select newly created rooms
			
			EgressRoom.cleanup(md, toClean);
			
			Undo.end(md);
		}
	}
	
	/**
	 * Close gaps in result, keeping only the faces reachable from the pick point
	 */
	private Model closeGaps(Model model, Point3d pickPoint)
	{
		Model closedModel = CloseGapsAction.closeGaps(d_progress.validateOnly(), model, d_closeGapSize);
		// CloseGapsAction returns the same instance when it closed nothing; the model is then used
		// as is, without the reachability filter.
		if (closedModel == model) return model;
		
		Face seedFace = closedModel.findFace(pickPoint);
		// If the pick point falls on no face of the closed model, the gap-closed result is
		// discarded and the unclosed model is kept.
		if (seedFace == null) return model;
		
		Set<Face> closed = new LinkedIdentityHashSet<Face>();
		Deque<Face> open = new ArrayDeque<Face>();
		// Flood fill from the face under the pick point. It never crosses edges in group 1, the
		// boundary marking set in addRooms, so that marking must happen before closeGaps is
		// called.
		open.push(seedFace);
		closed.add(seedFace);
		while (!open.isEmpty())
		{
			Face face = open.pop();
			for (FaceLoop loop : face.edgeLoops)
			{
				for (EdgeUse eu : loop.edges)
				{
					if (!eu.edge.partOfGroup(1))
					{
						for (Face adjFace : eu.edge.faces)
						{
							if (closed.add(adjFace))
								open.push(adjFace);
						}
					}
				}
			}
		}
		
		Model result = new Model();
		for (Face face : closed)
			result.addFace(face);
		return result;
	}
	
	/**
	 * Determine if an edge should be treated a boundary edge for the purposes of filling gaps
	 */
	private static boolean isBoundaryEdge(Edge edge)
	{
		// An edge is a boundary if it is a wall edge (group Integer.MAX_VALUE) still touching a
		// face, or a non-wall edge used by exactly one face, which is an open border. Wall edges
		// with no face and interior non-wall edges are not boundaries.
		return (edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty()) || (!edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1);
	}
	
	/**
	 * A helper class to assist in finding things in a geometry accelerator.
	 */
	private static class Locator<T extends IDisplayableGeomSrc> 
	{
		public AABoxTest test;
		public final CollResult<IDisplayableGeomSrc, T> result;
		public Locator(Class<T> clazz, Predicate<T> filter)
		{	test = new AABoxTest(new AABox(), 1e-06);
		    result = new CollResult<IDisplayableGeomSrc, T>(clazz, filter);
		}
		
		private void reset(AABox testBox)
		{
			// The test box is replaced and earlier results are cleared, so each find starts with
			// an empty result.
			test = new AABoxTest(testBox, 1e-06);
            result.coll.clear();
		}

		public Collection<T> getResult()
		{
			return result.coll;
		}
	}
	
	/**
	 * Get all faces of geom as polygons, triangulating faces that are not polygons
	 */
	private static Collection<IPolygon> getFaces(MerlinData md, ImportedGeom geom)
	{
		List<IFace> faces = GeomUtil.explode(geom.getGeom().flatten().getLocalGeom(), IFace.class);
		List<IPolygon> polys = new ArrayList<IPolygon>(faces.size());
		// Non-polygon faces are triangulated using the model's face error tolerance.
		for (IFace face : faces)
		{
			if (face instanceof IPolygon)
				polys.add((IPolygon)face);
			else
				polys.addAll(GeomUtil.convertToTriangles(md.simParams.faceError, face));
		}
		return polys;
	}
	
	/**
	 * Extract all the input geometry, without modifying world coords
	 */
	private FaceExtraction extractFaces(MerlinApp app, MerlinData md, Map<ImportedGeom, Collection<IFace>> geomFaceMap)
	{
		final long tbegin = System.nanoTime();
		
		List<Collection<IFace>> geomGroups = new ArrayList<Collection<IFace>>();
		Map<ImportedGeom, Integer> geomIdMap = new LinkedIdentityHashMap<ImportedGeom, Integer>();
		int faceCount = 0;
		for (Map.Entry<ImportedGeom, Collection<IFace>> entry : geomFaceMap.entrySet())
		{
			ImportedGeom geom = entry.getKey();
			Collection<IFace> faces = entry.getValue();
			faceCount += faces.size();
			
			int groupid = geomGroups.size();
			geomGroups.add(faces);
			geomIdMap.put(geom, groupid);
		}
		
		getProgress().setMax(faceCount);
		getProgress().setProgress(0);

		Model model = new Model();

		int faceix = 1;
		for (int i = 0; i < geomGroups.size(); ++i)
		{
			for (IFace face : geomGroups.get(i))
			{
				checkCancelled();
				getProgress().setProgress(faceix++);
			
				addFaceToModel(md, face, model, i);
			}
		}
		
		checkCancelled();
		getProgress().setIndeterminate(true);
		
		final long tend = System.nanoTime();
		System.out.printf("Face extraction took %g seconds.%n", (tend - tbegin) * 1e-9);
		System.out.println("added " + faceCount + " faces");
		System.out.println("resulted in " + model.getFaces().size() + " faces");
		return new FaceExtraction(geomIdMap, model);
	}

	private static class FaceUse
	{
		public final Face face;
		public final boolean positive;

		public FaceUse(Face face, boolean positive)
		{
			this.face = face;
			this.positive = positive;
		}

		/**
		 * For the negative use, the edge direction is flipped so that its tangent follows this
		 * side's orientation.
		 */
		public EdgeUse localEu(EdgeUse globalEu)
		{
			if (!positive)
				return new EdgeUse(globalEu.edge, !globalEu.orient);
			else
				return globalEu;
		}
	}

	/**
	 * Find the face of pickGroup in model nearest to the pick location that contains its projection
	 */
	private static Face findPickFace(Model model, int pickGroup, Point3d pickLoc)
	{
		List<Face> foundFaces = model.findFaces(new AABox(pickLoc));

		Face nearestFace = null;
		double nearestFaceDistSq = Double.MAX_VALUE;

		for (Face foundFace : foundFaces)
		{
			if (!foundFace.partOfGroup(pickGroup)) continue;
			
			Point3d pointInFace =  foundFace.plane.projectOntoPlane(pickLoc);

			// Only faces whose plane passes through the pick location, within the model's
			// tolerance, are considered.
			if (!Model.compare(pickLoc, pointInFace)) continue;

			double distsq = pickLoc.distanceSquared(pointInFace);
			if (distsq >= nearestFaceDistSq) continue;

			Model.FaceClassify fc = model.testPointOnFace(foundFace, pointInFace);
			if (fc.outside) continue;

			nearestFaceDistSq = distsq;
			nearestFace = foundFace;
		}

		return nearestFace;
	}

	private static class GeomFace
	{
		public final ImportedGeom geom;
		public final int faceix;
		public final IPolygon face;
		
		public GeomFace(ImportedGeom geom, IPolygon face, int faceix)
		{
			this.geom = geom;
			this.face = face;
			this.faceix = faceix;
		}
		
		@Override
		public int hashCode()
		{
			// Consistent with equals: identity of geom plus face index. The polygon itself takes
			// no part in equality.
			return System.identityHashCode(geom) + faceix;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof GeomFace)) return false;
			GeomFace gf = (GeomFace) obj;
			return geom == gf.geom && faceix == gf.faceix;
		}
	}
	
	/**
	 * Find the face of geom that was precisely pick by user.
	 * Expects that the geom is in world coordinates
	 */
	private static GeomFace findPickFace(MerlinData md, ImportedGeom geom, Point3d pickLoc)
	{
		Collection<IPolygon> faces = getFaces(md, geom);
		Iterator<IPolygon> fit = faces.iterator();
		int ix = 0;
		while (fit.hasNext())
		{
			IPolygon face = fit.next();
			Plane3d plane = face.getPlane(true);

			Point3d projp = plane.projectOntoPlane(pickLoc);
			// A squared distance of 1e-12 means the pick lies within 1e-06 of the face plane. ix
			// is the face's position in getFaces order.
			if (projp.distanceSquared(pickLoc) < 1e-12 && face.classify(projp, 1e-06).positive)
				return new GeomFace(geom, face, ix);

			++ix;
		}
		
		return null;
	}

	private static Set<Face> getNeighborFaces(Face face, int id, int wallGroup)
	{
		Set<Face> adj = new LinkedIdentityHashSet<Face>();
		for (FaceLoop loop : face.edgeLoops)
		{
			for (EdgeUse eu : loop.edges)
			{
				if (eu.edge.partOfGroup(wallGroup)) continue;
				for (Face edgeFace : eu.edge.faces)
				{
					if (!edgeFace.partOfGroup(id))
						adj.add(edgeFace);
				}
			}
		}
		return adj;
	}

	private static FaceUse refindFace(Model floorModel, FaceUse currfu, int fid)
	{
		if (!floorModel.getFaces().contains(currfu.face) || !currfu.face.partOfGroup(fid))
		{
			Model.Group adjustedFaces = floorModel.getGroup(fid, true, false, false);
			if (adjustedFaces.faces.isEmpty())
			{
				System.err.println("[239fd] Lost face during floor extraction.");
				return null;
			}
			else
				currfu = new FaceUse(adjustedFaces.faces.iterator().next(), currfu.positive);
		}
		return currfu;
	}

	/**
	 * Extract a floor from a model. This will use the picked face of geom as the initialization for the floor.
	 */
	private Model findFloor(MerlinData md, double maxFloorSlopeRad, boolean slopeInclusive, double headHeight, int options,
			ImportedGeom geom, Point3d pickLoc)
		throws ExtractException
	{

		// If we don't want to include vertical faces, we should exclude faces slightly less than vertical as well.
		// There is a lot of imprecision introduced when adjusting verticies and it is clearly better
		// to ignore faces that are only slightly off vertical. The alternative is to create a bunch
		// of very small edges with large error bounds. We will fail to ignore faces that are too slanted
		// to consider.
		if (!slopeInclusive) maxFloorSlopeRad -= 1e-06;

		GeomFace pickFace = findPickFace(md, geom, pickLoc);
		if (pickFace == null) throw new ExtractException(ExtractException.Type.FAILED);
		
		// check face slope
		double slope = getSlopeRad(pickFace.face.getNormal(true));
		// A face passes if either side is within the limit; PI - slope is the slope of the flipped
		// normal. A face with normal (0,0,-1) has slope PI, so PI - PI = 0 and it is accepted as a
		// floor seen from its back side.
		if (slope >= maxFloorSlopeRad && Math.PI-slope >= maxFloorSlopeRad)
		{
			throw new ExtractException(ExtractException.Type.INVALIDSLOPE);
		}

		// extrude upward in +z by the head height
		Vector3d extrudeDir = new Vector3d(0,0,headHeight);

		Locator<ImportedGeom> geomFinder = new Locator<>(ImportedGeom.class,
				(o1) -> !o1.isIgnoredInModelGeneration());

		// algorithm guts
		int id = 0;
		// Fixed group ids 0 through 5. faceID then counts upward from 6, giving each popped face a
		// unique id. Integer.MAX_VALUE is the wall group, and MAX_VALUE-1 and MAX_VALUE-2 are
		// scratch groups in projectAndSubtract, so face ids must stay below those.
		int uninitGroup = id++;
		int splitGroup = id++;
		int subtractedGroup = id++;
		int closedGroup = id++;
		int includeGroup = id++;

		int beginGroup = id++;
		
		int faceID = id++; // individual faces get unique id's

		int wallGroup = Integer.MAX_VALUE;

		Model floorModel = new Model();
		Set<ImportedGeom> closedGeom = new IdentityHashSet<ImportedGeom>();
		for (IPolygon face : getFaces(md, geom))
			addFaceToModel(md, face, floorModel, beginGroup);
		closedGeom.add(geom);

		// The pick face is looked up again after every step that edits floorModel, because
		// intersection and subtraction can delete the face and replace it with pieces.
		Face beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		if (beginFace == null) throw new ExtractException(ExtractException.Type.FAILED);

		intersectFaces(md, floorModel, beginFace, geomFinder, closedGeom, options, maxFloorSlopeRad, uninitGroup, splitGroup);

		beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		if (beginFace == null) throw new ExtractException(ExtractException.Type.FAILED);

		subtractObstructions(md, floorModel, beginFace, geomFinder, extrudeDir, options, subtractedGroup, Integer.MAX_VALUE);

		beginFace = findPickFace(floorModel, beginGroup, pickLoc);
		// If nothing is left under the pick point after subtracting obstructions, there is no head
		// room there.
		if (beginFace == null) throw new ExtractException(ExtractException.Type.NOT_ENOUGH_HEAD_ROOM);

		Stack<FaceUse> open = new Stack<FaceUse>();
		double beginSlope = getFaceSlopeRad(beginFace, true);
		// Picks which side of the seed face is the floor side. The normal on that side must point
		// up within the slope limit.
		if (beginSlope < maxFloorSlopeRad) open.push(new FaceUse(beginFace, true));
		else if (Math.PI - beginSlope < maxFloorSlopeRad)
			open.push(new FaceUse(beginFace, false));
		else
			throw new ExtractException(ExtractException.Type.INVALIDSLOPE);
		// closedGroup marks a face as visited so it is never pushed twice.
		beginFace.addGroup(closedGroup);

		while (!open.isEmpty())
		{
			checkCancelled();
			
			FaceUse currfu = open.pop();
			// includeGroup marks the faces that survive the final cleanup loop.
			currfu.face.addGroup(includeGroup);

			int fid = faceID++;
			currfu.face.addGroup(fid);

			// when we intersect, we chop 'currface' possibly into pieces, so we need
			// to go find the pieces we want to consider extending the curve to
			Set<Face> adjToSplit = getNeighborFaces(currfu.face, splitGroup, Integer.MAX_VALUE);
			for (Face adjface : adjToSplit)
			{
				intersectFaces(md, floorModel, adjface, geomFinder, closedGeom, options, maxFloorSlopeRad, uninitGroup, splitGroup);
				checkCancelled();
			}

			// The fid group follows the pieces of a split face. Any surviving piece carries on the
			// walk; if none survives, this face is dropped.
			currfu = refindFace(floorModel, currfu, fid); // get new current face and use after this point
			if (currfu == null) continue;

			Set<Face> adjToSubtract = getNeighborFaces(currfu.face, subtractedGroup, Integer.MAX_VALUE);
			for (Face adjface : adjToSubtract)
			{
				subtractObstructions(md, floorModel, adjface, geomFinder, extrudeDir, options, subtractedGroup, Integer.MAX_VALUE);
				checkCancelled();
			}

			currfu = refindFace(floorModel, currfu, fid);
			if (currfu == null) continue;
			
			for (FaceLoop loop : currfu.face.edgeLoops)
			{
				for (EdgeUse eu : loop.edges)
				{
					// Wall edges are never crossed, so the floor does not spread past
					// obstructions.
					if (eu.edge.partOfGroup(wallGroup)) continue;

					// now extend to adjacent floors
					FaceUse adjfu = getAdjacentFace(currfu, eu);

					if (adjfu != null && !adjfu.face.partOfGroup(closedGroup))
					{
						// Marked closed even when too steep, so a rejected face is not tested
						// again from another edge.
						adjfu.face.addGroup(closedGroup);

						if (getFaceSlopeRad(adjfu.face, adjfu.positive) < maxFloorSlopeRad)
							open.push(adjfu);
					}
				}
			}
		}

		// Copied because deleteFace changes the model's face collection during the loop.
		List<Face> allFaces = new ArrayList<Face>(floorModel.getFaces());
		for (Face face : allFaces)
		{
			if (!face.partOfGroup(includeGroup))
				floorModel.deleteFace(face, true, true);
		}

		return floorModel;
	}

	/**
	 * Find the polygon on the other side of the specified edge coming from the specified faceuse.
	 *
	 * The adjacent face use with the smallest rotation angle about the edge is chosen.
	 */
	private static FaceUse getAdjacentFace(FaceUse fu, EdgeUse eu)
	{
		Vector3d normal = getNormal(fu.face, fu.positive);
		Vector3d edgeDir = fu.localEu(eu).getTangent(0.5); // tangent will be oriented according to "positive" orient of eu
		double minAngle = Double.MAX_VALUE;
		FaceUse nextfu = null;

		for (Face adjFace : eu.edge.faces)
		{
			List<EdgeUse> adjeus = getEdgeUses(adjFace, eu.edge);
			assert !adjeus.isEmpty();
			for (EdgeUse adjeu : adjeus)
			{
				// skip if same face. We do not consider laying the face over itself as a solution.
				// same faces with opposite orient are OK: the curve was pinched
				if (adjFace == fu.face && adjeu.orient == eu.orient) continue;

				// opposite orient means that the faces are on the same "side" of the curve
				boolean adjOrient = (eu.orient == adjeu.orient) ? !fu.positive : fu.positive;

				Vector3d nextNormal = getNormal(adjFace, adjOrient);

				// The rotation angle about the edge direction, from this face's normal to the
				// candidate's. The smallest angle wins.
				double angle = Util3D.angle(normal, nextNormal, edgeDir);
				if (angle < minAngle)
				{
					minAngle = angle;
					nextfu = new FaceUse(adjFace, adjOrient);
				}
			}
		}

		return nextfu;
	}

	private static List<EdgeUse> getEdgeUses(Face face, Edge edge)
	{
		List<EdgeUse> eus = new ArrayList<EdgeUse>(2);
		for (FaceLoop loop : face.edgeLoops)
		{
			for (EdgeUse eu : loop.edges)
			{
				if (eu.edge == edge) eus.add(eu);
			}
		}
		return eus;
	}

	private static Vector3d getNormal(Face face, boolean orient)
	{
		Vector3d normal = face.plane.getNormal();
		if (!orient) normal.negate();
		return normal;
	}

	private static double getFaceSlopeRad(Face face, boolean orient)
	{
		Vector3d normal = getNormal(face, orient);
		return getSlopeRad(normal);
	}

	private static double getSlopeRad(Vector3d normal)
	{
		// angle between the normal and +z; 0 for a normal pointing straight up
		double slope = Math.PI / 2 - Math.atan2(normal.z, Math.sqrt(normal.x*normal.x + normal.y*normal.y));
		return slope;
	}

	private void intersectFaces(MerlinData md,
			Model floorModel, Face face, Locator<ImportedGeom> geomFinder, Set<ImportedGeom> closedGeoms, int options, double maxSlopeRad, int unintID, int intersectedGroup)
	{
		// Tagged before the search so this face is not chosen for intersection again.
		face.addGroup(intersectedGroup);

		// find geom coming near floor
		AABox bounds = face.getBounds();
		geomFinder.reset(bounds);

		md.geomLocation.getLocator().find((ITest) geomFinder.test, geomFinder.result, options);
		if (geomFinder.getResult().isEmpty()) return;

		Point3d[] fverts = getOuterVerts(face);
		NavigableMap<Double,List<IPolygon>> sortedFaces = new TreeMap<Double,List<IPolygon>>(s_areaComp);
		for (ImportedGeom geom : geomFinder.getResult())
		{
			checkCancelled();
			
			// closedGeoms holds every geom already added to floorModel, so each geom contributes
			// its faces at most once.
			if (closedGeoms.contains(geom)) continue;

			AABox facebb = geom.getBounds();
			Point3d[] verts = facebb.getVerts();
			PlaneCat bbcat = categorizePointsForIsect(face.plane, verts);
			// Quick reject: the geom's whole bounding box is strictly on one side of the face
			// plane.
			if (bbcat.equals(PlaneCat.PLANE_ABOVE) || bbcat.equals(PlaneCat.PLANE_BELOW)) continue;

			// find only floors that intersect or touch
			Collection<IPolygon> faces = getFaces(md, geom);
			boolean addFaces = false;
			List<IPolygon> validFaces = new ArrayList<IPolygon>(faces.size());
			for (IPolygon nface : faces)
			{
				checkCancelled();
				
				Plane3d nplane = nface.getPlane(true);

				// check slope
				double slope = getSlopeRad(nplane.getNormal());
				if (slope >= maxSlopeRad && Math.PI-slope >= maxSlopeRad) continue;
				
				validFaces.add(nface);

				// Only the slope-valid faces are kept, and the geom is added only if at least one
				// of them might touch this face.
				addFaces = addFaces || maybeIntersects(fverts, face.plane, getVerts(nface, false), nplane);
			}
			
			if (addFaces)
			{
				// The key is the footprint area (width times depth) of the geom's bounding box.
				Double area = facebb.getWidth() * facebb.getDepth();
				sortedFaces.put(area, validFaces);
				closedGeoms.add(geom);
			}
		}

		// Add the smaller faces last
		sortedFaces = sortedFaces.descendingMap();
		for (Collection<IPolygon> faces : sortedFaces.values())
		{
			for (IPolygon nface : faces)
			{
				checkCancelled();
				addFaceToModel(md, nface, floorModel, unintID);
			}
		}
	}

	/**
	 * Check if two faces might intersect. False positives possible
	 */
	private static boolean maybeIntersects(Point3d[] face1, Plane3d plane1, Point3d[] face2, Plane3d plane2)
	{
		// An empty vertex array counts as PLANE_ABOVE, because aboveCount == 0 == length. A face
		// without an outer loop therefore never intersects.
		PlaneCat f1cat = categorizePointsForIsect(plane2, face1);
		if (f1cat.equals(PlaneCat.PLANE_ABOVE) || f1cat.equals(PlaneCat.PLANE_BELOW)) return false;
		PlaneCat f2cat = categorizePointsForIsect(plane1, face2);
		if (f2cat.equals(PlaneCat.PLANE_ABOVE) || f2cat.equals(PlaneCat.PLANE_BELOW)) return false;
		return true;
	}
	
	private static final Comparator<Double> s_areaComp = new TieBreaker<Double>((o1, o2) -> {
		return o1.compareTo(o2);
	});
	
	
	static theTimer timer = new theTimer();
	static double time = 0;

	@SuppressWarnings("unused")
	private void subtractObstructions(MerlinData md,
			Model floorModel, Face face, Locator<ImportedGeom> geomFinder, Vector3d extrudeDir, int options, int subtractedGroup, int wallGroup)
	{
		// Tagged so this face is not chosen for subtraction again.
		face.addGroup(subtractedGroup);

		// find geoms for the extruded face
		AABox extrudedBounds = face.getBounds();
		// The search box is the face box stretched upward by the head height.
		extrudedBounds = new AABox(extrudedBounds.getMin(), Util3D.add(extrudedBounds.getMax(), extrudeDir));
		geomFinder.reset(extrudedBounds);
		md.geomLocation.getLocator().find((ITest) geomFinder.test, geomFinder.result, options);
		if (geomFinder.getResult().isEmpty()) return;

		// sort potential intersection geoms by plane area
		NavigableMap<Double,Pair<ImportedGeom,AABox>> overhangFaces = new TreeMap<Double,Pair<ImportedGeom,AABox>>(s_areaComp);
		for (ImportedGeom potGeom : geomFinder.getResult())
		{
			checkCancelled();
			
			// TODO we shouldn't be checking if the entire geom box intersects. This will get us a lot of false positives
			AABox bb = potGeom.getBounds();
			double area = bb.getWidth() * bb.getDepth();
			overhangFaces.put(area, new Pair<ImportedGeom,AABox>(potGeom, bb));
		}
		overhangFaces = overhangFaces.descendingMap();

		// translate floor plane along extrude direction to get top plane
		Plane3d bplane = face.plane;
		// The plane is normalised to face +z, so "above" means up for both the floor and top
		// planes.
		if (bplane.z < 0) bplane = bplane.negate(); // make floor plane +z facing
		Matrix4d xform = Util.translateMat(extrudeDir.x, extrudeDir.y, extrudeDir.z);
		// The top plane is the floor plane moved up by extrudeDir. Together they bound the slab an
		// obstruction must enter.
		Plane3d tplane = bplane.transformBy(xform);

		Model newFaceModel = new Model();
		// All subtraction happens in this model. floorModel changes only at the end, and only if
		// something was actually removed.
		newFaceModel.addFace(face);
		
		// obstructions are projected vertically onto the floor plane
		Plane3d floorPlane = face.plane;
		
		// Vertical projection onto the floor plane x*a + y*b + z*c + w = 0: (x, y, z) maps to (x,
		// y, -(a*x + b*y + w)/c). For the plane z - 2 = 0 (a=0, b=0, c=1, w=-2), any point (x, y,
		// z) maps to (x, y, 2). This requires a floor plane with a nonzero z component.
		double iz = 1.0 / floorPlane.z;
		Matrix4d projectionXform = new Matrix4d(
			1, 0, 0, 0,
			0, 1, 0, 0,
			-floorPlane.x*iz, -floorPlane.y*iz, 0, -floorPlane.w*iz,
			0, 0, 0, 1);

		boolean modified = false;
		AABox facebb = new AABox();
		for (Pair<ImportedGeom,AABox> potGeom : overhangFaces.values())
		{
			checkCancelled();
			
			AABox bb = potGeom.v2;
			Point3d[] points = bb.getVerts();

			// perform test against floor plane
			PlaneCat bcat = categorizePointsForSubtract(bplane, points);
			// Skip boxes lying entirely at or below the floor plane. In
			// categorizePointsForSubtract, on-plane points count as below.
			if (bcat.equals(PlaneCat.PLANE_BELOW) || bcat.equals(PlaneCat.PLANE_ALIGNED)) continue;

			// perform test against top plane
			PlaneCat tcat = categorizePointsForSubtract(tplane, points);
			if (tcat.equals(PlaneCat.PLANE_ABOVE) || tcat.equals(PlaneCat.PLANE_ALIGNED)) continue;
			
			Collection<IPolygon> gfaces = getFaces(md, potGeom.v1);

			// do quick approximate test to remove most non-isecting geoms
			// we are only going to handle cases where the bounding box is either:
			//  A) totally between the bottom and top planes
			//  B) partially intersects the floor and top planes separately
			if (bcat.equals(PlaneCat.PLANE_ABOVE) && tcat.equals(PlaneCat.PLANE_BELOW))
			{
				for (IPolygon gface : gfaces)
				{
					checkCancelled();
					
					gface.getBoundingBox(facebb);
					if (!extrudedBounds.intersects(facebb, 1e-06)) continue;

					Point3d[] verts = getVerts(gface, false);
					modified |= projectAndSubtract(newFaceModel, verts, gface.getPlane(true), face.plane, projectionXform, wallGroup);
					
					// break from gfaces loop if projectAndSubtract removed all child faces
					if (newFaceModel.getFaces().isEmpty()) break;
				}
			}
			else
			{
				// match the geom face against each plane, clipping the face into smaller faces and eliminating them if necessary
				List<IPolygon> activeFaces = new ArrayList<IPolygon>(2);
				List<IPolygon> clipFaces = new ArrayList<IPolygon>(2);
				for (IPolygon gface : gfaces)
				{
					checkCancelled();
					
					facebb.reset();
					gface.getBoundingBox(facebb);
					if (!extrudedBounds.intersects(facebb, 1e-06)) continue;

					Point3d[] verts = getVerts(gface, false);

					// perform test against floor plane
					PlaneCat fbcat = categorizePointsForSubtract(bplane, verts);
					if (fbcat.equals(PlaneCat.PLANE_BELOW) || fbcat.equals(PlaneCat.PLANE_ALIGNED)) continue;

					// perform test against top plane
					PlaneCat ftcat = categorizePointsForSubtract(tplane, verts);
					if (ftcat.equals(PlaneCat.PLANE_ABOVE) || ftcat.equals(PlaneCat.PLANE_ALIGNED)) continue;

					// clip the geom face by each plane it crosses; clipFace splits non-convex faces
					// into triangles first
					activeFaces.clear();
					activeFaces.add(gface);

					// Keeps only the part above the floor plane.
					if (fbcat.equals(PlaneCat.PLANE_INTERSECTING))
					{
						clipFaces.clear();
						for (IPolygon poly : activeFaces)
							clipFace(poly, bplane, true, clipFaces);

						// switch
						List<IPolygon> temp = activeFaces;
						activeFaces = clipFaces;
						clipFaces = temp;
					}

					// clip remaining the geom faces by the extruded plane
					if (ftcat.equals(PlaneCat.PLANE_INTERSECTING))
					{
						clipFaces.clear();
						for (IPolygon poly : activeFaces)
							clipFace(poly, tplane, false, clipFaces);

						// switch
						List<IPolygon> temp = activeFaces;
						activeFaces = clipFaces;
						clipFaces = temp;
					}

					// subtract clipped faces
					Plane3d gfacePlane = gface.getPlane(true);
					for (IPolygon poly : activeFaces)
						modified |= projectAndSubtract(newFaceModel, getVerts(poly, false), gfacePlane, face.plane, projectionXform, wallGroup);
					
					// break from gfaces loop if projectAndSubtract removed all child faces
					if (newFaceModel.getFaces().isEmpty()) break;
				}
			}
			
			// break from overhangFaces loop if projectAndSubtract removed all child faces
			if (newFaceModel.getFaces().isEmpty()) break;
		}

		// update floor faces
		if (modified)
		{
			floorModel.deleteFace(face, true, true);
			for (Face newFace : newFaceModel.getFaces())
				floorModel.addFace(newFace);
		}
		checkCancelled();
	}

	private static Point3d[] getOuterVerts(Face face)
	{
		FaceLoop outerLoop = face.outerLoop();
		if (outerLoop == null) return new Point3d[0];
		
		List<Point3d> verts = new ArrayList<Point3d>(outerLoop.edges.size());
		for (EdgeUse eu : outerLoop.edges)
			verts.add(eu.v1().loc);
		
		return verts.toArray(new Point3d[verts.size()]);
	}

	private static Point3d[] getVerts(IPolygon face, boolean copy)
	{
		return PolyUtil.getAllVerts(face, copy);
	}

	private static void clipFace(IPolygon poly, Plane3d plane, boolean keepAbove, Collection<IPolygon> resultPolys)
	{
		// The single-loop clip below only works for convex polygons. Non-convex polygons, and any
		// with holes (isConvex returns false for them), are triangulated and clipped piece by
		// piece.
		if (!isConvex(poly))
		{
			List<Triangle> tris = GeomUtil.convertToTriangles(0, poly);
			for (Triangle tri : tris)
				clipFace(tri, plane, keepAbove, resultPolys);

			return;
		}

		assert poly.getNumLoops() == 1;
		int numPoints = poly.getNumPoints(0);
		// keep the points on the wanted side of the plane and add the points where edges cross it
		List<Point3d> tempList = new ArrayList<Point3d>(numPoints);
		for (int i = 0; i < numPoints; ++i)
		{
			Point3d p1 = poly.getPoint(0, i);
			Point3d p2 = poly.getPoint(0, (i+1) % numPoints);

			// Points within 1e-06 of the plane count as above it. With keepAbove false, such
			// points are dropped.
			boolean p1Pos = theUtil.ge0(plane.dot(p1), 1e-06);
			boolean p2Pos = theUtil.ge0(plane.dot(p2), 1e-06);
			if (p1Pos == keepAbove) tempList.add(p1);
			if (p1Pos != p2Pos)
			{
				// may be null if line is colinear with plane; ignore this case
				Point3d intersection = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 0.0);
				if (intersection != null)
					tempList.add(intersection);
			}
		}

		// make new poly from resulting point set
		if (tempList.size() > 2)
			resultPolys.add(PolyUtil.newPoly(tempList.toArray(new Point3d[tempList.size()])));
	}

	private static boolean isConvex(IPolygon poly)
	{
		if (poly.getNumLoops() > 1) return false;

		Point3d[] verts = getVerts(poly, false);
		return verts.length == 3 || Util3D.isConvex(1e-06, verts);
	}

	private static enum PlaneCat
	{
		PLANE_ABOVE,
		PLANE_BELOW,
		PLANE_INTERSECTING,
		PLANE_ALIGNED;
	}
	/**
	 * Unlike categorizePointsForIsect, on-plane points count toward PLANE_BELOW, and the all-on
	 * case is tested before it. An all-on set is therefore PLANE_ALIGNED, not PLANE_BELOW.
	 */
	private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d ... points)
	{
		int aboveCount = 0;
		int belowCount = 0;
		int onCount = 0;
		for (Point3d p : points)
		{
			double dot = plane.dot(p);
			if (theUtil.eq0(dot, 1e-06)) { ++onCount; }
			else if (dot > 0) { ++aboveCount; }
			else { ++belowCount; }
		}

		if (aboveCount == points.length) return PlaneCat.PLANE_ABOVE;
		if (onCount == points.length) return PlaneCat.PLANE_ALIGNED; // this check is a problem posed by the eq0 above
		if (belowCount + onCount == points.length) return PlaneCat.PLANE_BELOW;
		return PlaneCat.PLANE_INTERSECTING;
	}
	/**
	 * PLANE_ABOVE and PLANE_BELOW require every point strictly on one side. Any mix that includes
	 * on-plane points is PLANE_INTERSECTING unless all points are on the plane.
	 */
	private static PlaneCat categorizePointsForIsect(Plane3d plane, Point3d ... points)
	{
		int aboveCount = 0;
		int belowCount = 0;
		int onCount = 0;
		for (Point3d p : points)
		{
			double dot = plane.dot(p);
			if (theUtil.eq0(dot, 1e-06)) { ++onCount; }
			else if (dot > 0) { ++aboveCount; }
			else { ++belowCount; }
		}

		if (aboveCount == points.length) return PlaneCat.PLANE_ABOVE;
		if (belowCount == points.length) return PlaneCat.PLANE_BELOW;
		if (onCount == points.length) return PlaneCat.PLANE_ALIGNED;
		return PlaneCat.PLANE_INTERSECTING;
	}

	/**
	 * Project the projectionFace onto the floor plane and subtract it from the floor model.
	 */
	private static boolean projectAndSubtract(Model floorModel, Point3d[] projectionFace, Plane3d projectionFacePlane, Plane3d projectionPlane, Matrix4d projectToPlaneXform, int wallGroup)
	{
		List<IParametric3D> curves = new ArrayList<>();
		// Consecutive vertices form a closed loop; the last vertex wraps back to index 0.
		for (int i = 0; i < projectionFace.length; ++i)
		{
			Point3d p1 = projectionFace[i];
			Point3d p2 = projectionFace[(i+1) % projectionFace.length];
			LineSeg3D ls = new LineSeg3D(Util3D.xform(projectToPlaneXform, p1), Util3D.xform(projectToPlaneXform, p2));
			curves.add(ls);
		}

		// a face that is not vertical projects to an area and is subtracted as a face;
		// otherwise its projection only yields edges, which become walls
		if (!theUtil.eq0(projectionFacePlane.z, 1e-06))
		{
			int id = Integer.MAX_VALUE - 1;
			boolean hasArea = addFaceToModel(floorModel, id, projectionPlane, curves);
			if (hasArea)
			{
				double areaSubtracted = 0.0;
				Model.Group wallFaceGroup = floorModel.getGroup(id, true, false, false);
				for (Face subFace : wallFaceGroup.faces)
				{
					// if the extra information is appended to the face, it is a subtracted face
					if (subFace.groups.length > 1)
						areaSubtracted += subFace.getArea();
					floorModel.deleteFace(subFace, true, true);
				}

				// Overlaps totalling no more than 1e-06 in area do not count as a modification.
				return theUtil.gt0(areaSubtracted, 1e-06);
			}
		}

		// A vertical face projects to a line, so only its edges are added, under the scratch group
		// MAX_VALUE-2.
		Integer id = Integer.MAX_VALUE - 2;
		addEdgesToModel(floorModel, id, curves);

		boolean modified = false;
		int[] bound = new int[] { wallGroup};
		for (Edge e : floorModel.getGroup(id, false, true, false).edges)
		{
			// edges lying on faces become walls; loose edges are removed
			if (!e.faces.isEmpty())
			{
				// Edges lying on floor faces become wall edges. This replaces all of their groups
				// with the single wall group.
				e.groups = bound;
				modified = true;
			}
			else
				floorModel.deleteEdge(e, true);
		}

		return modified;
	}

	private static boolean addFaceToModel(MerlinData md, IFace face, Model model, int groupid)
	{
		return merlin.geom.GeomUtil.addFaceToModel(face, model, groupid, md.simParams.edgeError, md.simParams.faceError);
	}

	private static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> curves)
	{
		return merlin.geom.GeomUtil.addFaceToModel(model, groupid, plane, curves);
	}

	private static void addEdgesToModel(Model model, int groupid, Collection<? extends IParametric3D> curves)
	{
		model.addEdges(groupid, curves);
	}

	@SuppressWarnings("unused")
	private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> curves, Model model)
	{
		AABox searchBox = new AABox();
		double searchDist = 0.01;

		Map<Point3d,Point3d> pmap = new HashMap<Point3d,Point3d>();

		List<LineSeg3D> adjustedCurves = new ArrayList<LineSeg3D>(curves.size());
		for (IParametric3D curve : curves)
		{
			Point3d p1 = getModelPoint(model, curve.get(0), pmap, searchBox, searchDist);
			Point3d p2 = getModelPoint(model, curve.get(1), pmap, searchBox, searchDist);
			adjustedCurves.add(new LineSeg3D(p1, p2));
		}

		return adjustedCurves;
	}

	private static Point3d getModelPoint(Model model, Point3d p, Map<Point3d,Point3d> pmap, AABox searchBox, double searchDist)
	{
		Point3d existing = pmap.get(p);
		if (existing == null)
		{
			searchBox.set(p.x-searchDist, p.y-searchDist, p.z-searchDist, p.x+searchDist, p.y+searchDist, p.z+searchDist);
			List<Vertex> closeVerts = model.findVerts(searchBox);
			if (closeVerts.isEmpty())
				existing = p;
			else
				existing = closeVerts.get(0).loc;

			pmap.put(p, existing);
		}
		return existing;
	}

	private static class ExtractException extends Exception
	{
		private static final long serialVersionUID = -920665007715600513L;
		
		public final Type type;

		public static enum Type
		{
			INVALIDSLOPE(Intl.intl("The slope of the chosen face exceeds the maximum allowable slope.")),
			NOT_ENOUGH_HEAD_ROOM(Intl.intl("There is insufficient head room at the chosen location.")),
			FAILED(Intl.intl("A room cannot be extracted from the chosen location."));

			public final String msg;

			private Type(String msg)
			{
				this.msg = msg;
			}
		}

		public ExtractException(Type type)
		{
			super(type.msg);
			this.type = type;
		}
	}
}
