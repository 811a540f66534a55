/*
 * Lets the user outline a region in two ways: by clicking polygon points, or by dragging a
 * two-point axis-aligned box. It previews the shape in green in the first tool scene and, on
 * finish, passes the built node to the create callback. Points are kept in a MouseHistory whose
 * pointAdded callback redraws the preview. getMode sorts the history into UNKNOWN, POLY or BLOCK,
 * which drives the status text, the preview, right-click handling and finishing. For polygons,
 * getShape projects the committed points onto a plane chosen from room snaps, then from egress
 * snaps, then from the points themselves, and extrudes the result.
 */
package merlin.mv.tools;

import inferno.util.ModifiableInt;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.scene3d.tools.MouseHistory.Point;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NewNavMeshRegionTool<T extends MerlinProps> extends MerlinTool<T> implements MouseHistory.IListener
{
	private static final Logger LOGGER = Logger.getLogger(NewNavMeshRegionTool.class.getSimpleName());

	private final MouseHistory d_points;
	private final GeomDisplay d_display;
	private final BiConsumer<T, ? super IGeomNode> d_create;

	private static enum Mode
	{
		UNKNOWN,
		POLY,
		BLOCK
	}
	
	public NewNavMeshRegionTool(ModelView mv, MerlinData md,
			String objDesc, String toolDesc, String axisAlignedDesc, String addMorePointsDesc,
			BiConsumer<T, ? super IGeomNode> create)
	{
		// Status text is toolDesc when there are no points. Otherwise it reads "obj - Point n:
		// coords", where n is the committed count plus one, followed by a suffix for the mode. For
		// example, with 3 committed points in POLY it becomes "obj - Point 4: ... - " plus
		// addMorePointsDesc.
		super(mv, new Func(md, tool ->
			{
				String msg = "";
				int nPoints = tool.d_points.getHistory().size();
				if (nPoints == 0)
					return toolDesc;

				int nCommitted = tool.d_points.committedSize();
				if (nPoints >= 1)
				{
					msg = String.format(Intl.intl("%1$s - Point %2$d: %3$s"),
						objDesc, nCommitted + 1,
						tool.toString(tool.d_points.getHistory().peekLast().p));
				}

				Mode mode = tool.getMode();
				switch (mode)
				{
					case UNKNOWN:
						if (!msg.isEmpty())
							msg += " - ";
						msg += toolDesc;
						break;
					case POLY:
						if (nCommitted >= 3)
						{
							if (!msg.isEmpty())
								msg += " - ";
							msg += addMorePointsDesc;
						}
						break;
					case BLOCK:
						if (!msg.isEmpty())
							msg += " - ";
						msg += axisAlignedDesc;
						break;
				}

				return msg;
			}));

		clearSnapInfo();
		// Right-click is handled in Func.mouseReleased, where it finishes or cancels, so the
		// default right-click cancel is turned off.
		setCancelOnRightClick(false);

		d_create = create;

		d_points = new MouseHistory();
		d_points.setDuplicatesAllowed(false);

		// The display wraps an ImportedGeom whose geometry and props updateDisplay swaps on each
		// change.
		d_display = new GeomDisplay(mv.getDisplayProps(), new ImportedGeom(""));

		d_points.addListener(this);
	}

	@Override
	public void activate()
	{
		super.activate();
		// The preview is in the scene only between activate and deactivate.
		getModelView().getToolScenes()[0].addObjects(d_display);
	}

	@Override
	public void deactivate()
	{
		getModelView().getToolScenes()[0].removeObjects(d_display);
		super.deactivate();
	}

	@Override
	public void pointAdded(MouseHistory history, Point p)
	{
		updateDisplay();
	}

	private IGeomNode getAABlockShape()
	{
		// The first and last points are opposite corners, and rectify orders them into min and
		// max. A flat drag, where both z values are equal, is padded 0.25 each way, so z=0 gives a
		// box from -0.25 to 0.25. Otherwise the padding is 0.001.
		Point3d min = new Point3d(d_points.getHistory().peekFirst().p);
		Point3d max = new Point3d(d_points.getHistory().peekLast().p);
		Util3D.rectify(min, max);

		double offset = 0.25;
		if (!theUtil.eq(min.z, max.z, 1e-06))
			offset = 0.001;

		min.z -= offset;
		max.z += offset;

		AABox box = new AABox(min, max);
		AABoxGeom geom = new AABoxGeom(box);
		return GeomNodeUtil.newNode(geom);
	}

	private static final IPropsSrc s_edgeProps = new UniformProps(
		new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
	private static final IPropsSrc s_faceProps = new UniformProps(new IPrimProps.Face(new Color(0, 255, 0, 128), null, 0));

	protected void updateDisplay()
	{
		List<Point3d> points = d_points.getAllPoints();

		// The cast holds because the constructor builds d_display from an ImportedGeom.
		ImportedGeom ig = (ImportedGeom)d_display.getSource();
		IGeomNode geom = GeomNodeUtil.EMPTY_NODE;
		IPropsSrc props = DisplayGeom.EMPTY.props;

		Mode mode = getMode();
		switch (mode)
		{
			// A single POLY point, and the UNKNOWN mode, keep the empty node and props, which
			// clears the preview.
			case POLY:
				if (points.size() > 1)
				{
					geom = GeomNodeUtil.newNode(new PolyLine(points.toArray(new Point3d[points.size()])));
					props = s_edgeProps;
				}
				break;
			case BLOCK:
				// getMode returns BLOCK only when there are exactly two points.
				assert(points.size() >= 2);
				geom = getAABlockShape();
				props = s_faceProps;
				break;
		}
		ig.setGeom(geom);
		ig.setDisplayProps(props);
		d_display.update();
	}

	@Override
	public void reset()
	{
		d_points.reset();
		updateDisplay();
		super.reset();
	}

	private Collection<Pair<Point3d, Plane3d>> getRoomPoints(MerlinData md, SnapInfo si)
	{
		// Each final snap with a face normal gives a plane through the hit point with that normal
		// normalized. The HashSet drops equal point-plane pairs.
		if (si.constrained.isEmpty())
			return Collections.emptyList();

		Set<Pair<Point3d, Plane3d>> snaps = new HashSet<Pair<Point3d, Plane3d>>();
		for (IsectInfo snap : si.getFinalSnaps())
		{
			if (snap.getFaceNormal == null)
				continue;

			Vector3d normal = new Vector3d(snap.getFaceNormal.get());
			Util3D.safeNormalize(normal, 0.0);

			snaps.add(new Pair<Point3d, Plane3d>(snap.isectPoint, new Plane3d(normal, snap.isectPoint)));
		}
		return snaps;
	}

	private boolean xAndYDifferent(Point a, Point b)
	{
		// Both coordinates must differ. For example, a=(0,0) and b=(5,0) gives false, so a drag
		// with no area never becomes a block.
		return !theUtil.eq(a.p.x, b.p.x, 1e-06)
			&& !theUtil.eq(a.p.y, b.p.y, 1e-06);
	}

	private Mode getMode()
	{
		NewNavMeshRegionTool<?> tool = this;
		int nPoints = tool.d_points.getHistory().size();
		if (nPoints == 0)
			return Mode.UNKNOWN;

		int nCommitted = tool.d_points.committedSize();
		// a block needs exactly two points, the last one reached by dragging
		if (nCommitted > 0
			&& nCommitted <= 2
			&& nPoints == 2
			&& tool.d_points.getHistory().peekLast().dragged
			&& xAndYDifferent(tool.d_points.getHistory().peekFirst(), tool.d_points.getHistory().peekLast()))
		{
			return Mode.BLOCK;
		}
		// Points exist but none is committed (only hover), so no shape is implied yet.
		if (nCommitted == 0)
			return Mode.UNKNOWN;

		if (nPoints >= 1)
			return Mode.POLY;

		return Mode.UNKNOWN;
	}

	private IGeomNode getShape(MerlinData md)
	{
		Mode mode = getMode();

		if (mode == Mode.BLOCK)
		{
			LOGGER.log(Level.FINE, "Constructing AA box");
			return getAABlockShape();
		}

		// Only committed points form the polygon; the hover point is excluded.
		List<Point> points = new ArrayList<Point>(d_points.getCommittedHistory());
		LOGGER.log(Level.FINE, "Constructing poly {0}", points.size());
		
		Function<Plane3d, List<Point3d>> mapPointsToPlane =
			plane -> points.stream().map(p -> plane.projectOntoPlane(p.p)).collect(Collectors.toList());
		// Returns null when the projected polygon gives no face. Signed distances start at ±0.25,
		// so the slab is at least 0.5 thick. The face is moved by maxDist along the normal and
		// extruded by minDist−maxDist. For example, coplanar points give dist 0, so the face moves
		// to +0.25 and extrudes -0.5 down to -0.25.
		Function<Plane3d, IGeomNode> getGeomForPlane = plane ->
		{
			List<Point3d> projPoints = mapPointsToPlane.apply(plane);			
			Model faceModel = new Model();
			if (faceModel.addPolygonFace(0, plane, (Point3d[])theUtil.toArray(projPoints))
				&& !faceModel.getFaces().isEmpty())
			{
				double minDist = -0.25; //assume box is at least this thick
				double maxDist = 0.25;
				for (Point p : points)
				{
					double dist = plane.dot(p.p);
					if (dist < minDist)
						minDist = dist;
					if (dist > maxDist)
						maxDist = dist;
				}

				double offsetExtrusion = minDist;
				double offsetBase = maxDist;

				Vector3d offsetDir = Util3D.scale(plane.getNormal(), offsetBase);
				TransformInfo tiUp = TransformUtil.translate(offsetDir).getInfo();

				Vector3d extrudeDir = Util3D.scale(plane.getNormal(), (offsetExtrusion - offsetBase));

				List<IGeom> geoms = new ArrayList<IGeom>(faceModel.getFaces().size());
				for (Face face : faceModel.getFaces())
				{
					IFace gface = face.toGeomFace();
					// Only faces that transform to polygons are extruded; other faces are dropped
					// from the group.
					IFace tface = gface.transform(tiUp, 1);
					if (tface instanceof IPolygon)
					{
						ExtrudedPoly epoly = new ExtrudedPoly(((IPolygon)tface), extrudeDir);
						geoms.add(epoly);
					}
				}
				IGeom geom = GeomUtil.group(geoms);
				return GeomNodeUtil.newNode(geom);
			}
			return null;
		};

		// Room snap planes are gathered from every committed point's snap info.
		List<Pair<Point3d, Plane3d>> roomPoints = points.stream()
			.flatMap(p -> getRoomPoints(md, p.snap).stream()).collect(Collectors.toList());

		//special case of a room snap
		List<Pair<Plane3d, ModifiableInt>> usedRoomPlanes = new ArrayList<Pair<Plane3d, ModifiableInt>>();
		// Planes equal within 1e-6 are merged, and each entry counts how many snap hits lie on
		// that plane.
		for (Pair<Point3d, Plane3d> rp : roomPoints)
		{
			boolean found = false;
			for(Pair<Plane3d, ModifiableInt> planeEntry : usedRoomPlanes)
			{
				if(planeEntry.v1.epsilonEquals(rp.v2, 1e-06))
				{
					planeEntry.v2.value += 1;
					found = true;
				}
			}
			if(!found)
				usedRoomPlanes.add(new Pair<Plane3d, ModifiableInt>(rp.v2, new ModifiableInt(1)));
		}
		
		if (!usedRoomPlanes.isEmpty())
		{
			Map<Plane3d, Double> planeAreas = new HashMap<>();
			double maxPlaneArea = 0.0;
			double area;
			for(Pair<Plane3d, ModifiableInt> entry : usedRoomPlanes)
			{
				// Each candidate is scored by the area of the committed points projected onto it.
				List<Point3d> projPoints = mapPointsToPlane.apply(entry.v1);
				area = Util3D.simplePolygonArea(projPoints);

				if(area > maxPlaneArea)
					maxPlaneArea = area;

				planeAreas.put(entry.v1, area);
			}

			//use area to sort if available, use count if no area (degenerates)
			Comparator<Pair<Plane3d, ModifiableInt>> planeComparator;
			if(maxPlaneArea > 0.0)
			{
				// Sorts largest area first. Stream.sorted is stable, so tied planes keep their
				// first-seen order.
				planeComparator = (e1, e2) -> {
						return Double.compare(planeAreas.get(e2.v1), planeAreas.get(e1.v1));
				};
			}
			else
			{
				planeComparator = (e1, e2) -> {
					return Integer.compare(e2.v2.value, e1.v2.value);
				};
			}

			// The mapping is lazy, so planes are built in sorted order only until one yields
			// non-null geometry.
			Optional<IGeomNode> result = usedRoomPlanes.stream()
				.sorted(planeComparator)
				.map(entry -> getGeomForPlane.apply(entry.v1))
				.filter(geom -> geom != null).findFirst();

			if (result.isPresent())
				return result.get();
		}

		//backup face finder if the room points don't produce a geometry
		List<Point3d> planePoints = new ArrayList<Point3d>();
		// Backup plane: for each snapped point, take a hit on an egress-occupiable object. At
		// least 3 such hits are needed to fit a plane.
		for (Point p : points)
		{
			if (p.snapped)
			{
				Optional<Point3d> snappedToRoom = p.snap.snaps.stream()
					.filter(isect -> isect.obj instanceof IEgressOccupiable).map(isect -> isect.isectPoint)
					.findAny();
				if (snappedToRoom.isPresent())
					planePoints.add(snappedToRoom.get());
			}
		}
		if (planePoints.size() >= 3)
		{
			Plane3d plane = Util3D.simplePolygonPlane(planePoints, true, 1e-06);
			if (plane != null)
			{
				IGeomNode result = getGeomForPlane.apply(plane);
				if (result != null)
					return result;
			}
		}

		//default backup planes
		planePoints.clear();
		// Last resort uses the raw positions of all committed points. If this plane also fails,
		// getShape returns null and finish creates nothing.
		planePoints.addAll(theUtil.map(points, p -> p.p));
		Plane3d plane = Util3D.simplePolygonPlane(planePoints, true, 1e-06);
		if (plane != null)
		{
			IGeomNode result = getGeomForPlane.apply(plane);
			if (result != null)
				return result;
		}

		return null;
	}

	@Override
	public void finish()
	{
		MerlinData data = MerlinApp.getApp().getData();
		IGeomNode shape = getShape(data);
		// The callback runs only for a non-null shape. Reset always follows, so the tool starts
		// empty either way.
		if (shape != null)
			d_create.accept(props(), shape);
		reset();
		super.finish();
	}

	@Override
	public boolean cancel()
	{
		reset();
		return super.cancel();
	}

	protected static class Func extends AToolFunction<NewNavMeshRegionTool>
	{
		private final MerlinData d_md;
		private final Function<NewNavMeshRegionTool, String> d_getToolMsg;

		public Func(MerlinData md, Function<NewNavMeshRegionTool, String> getToolMsg)
		{
			d_md = md;
			d_getToolMsg = getToolMsg;
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(NewNavMeshRegionTool tool)
		{
			return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
		}

		@Override
		public ISnapConstraint getSnapConstraint(NewNavMeshRegionTool tool)
		{
			// Snaps go through RoomSnapConstraint, which wraps the tool's default constraint.
			return new RoomSnapConstraint(d_md, tool.getDefaultConstraint());
		}

		@Override
		public Cursor getCursor(NewNavMeshRegionTool tool)
		{
			return null;
		}

		@Override
		public void mousePressed(NewNavMeshRegionTool tool, MouseEvent e)
		{
			// Each mouse event passes the current snap to the history, which decides what is
			// committed, and the status text is then refreshed.
			tool.d_points.mousePressed(tool, e, tool.getP1());
			tool.updateStatusMessage();
		}

		@Override
		public void mouseReleased(NewNavMeshRegionTool tool, MouseEvent e)
		{
			tool.d_points.mouseReleased(tool, e, tool.getP1());
			tool.updateStatusMessage();
			Mode mode = tool.getMode();
			// On right-button release, a polygon with at least 3 committed points is finished;
			// anything else is cancelled and discarded. On other buttons, a block finishes once
			// both corners are committed.
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				if (mode == Mode.POLY && tool.d_points.committedSize() >= 3)
					tool.finish();
				else
					tool.cancel();
			}
			else if (mode == Mode.BLOCK && tool.d_points.committedSize() == 2)
			{
				tool.finish();
			}
		}

		@Override
		public void mouseDragged(NewNavMeshRegionTool tool, MouseEvent e)
		{
			tool.d_points.mouseDragged(tool, e, tool.getP1());
			tool.updateStatusMessage();
		}

		@Override
		public void mouseMoved(NewNavMeshRegionTool tool, MouseEvent e)
		{
			tool.d_points.mouseMoved(tool, e, tool.getP1());
			tool.updateStatusMessage();
		}

		@Override
		public String getStatusMessage(NewNavMeshRegionTool tool)
		{
			return d_getToolMsg.apply(tool);
		}
	}

	protected boolean isUndoAvailable()
	{
		// Undo and redo act on the point history alone.
		return d_points.isUndoAvailable();
	}

	protected boolean isRedoAvailable()
	{
		return d_points.isRedoAvailable();
	}

	protected void undo()
	{
		d_points.undo();
	}

	protected void redo()
	{
		d_points.redo();
	}
}
