/*
 * Developer tool that, on activation, asks for a wall count and splits each deep-selected room
 * with that many straight walls, as one undoable edit. For each face with a single loop of at
 * least two edges, the two chosen edges are found by ranking edges shared with another room first,
 * then by length, longest first. The walls join evenly spaced points on those two edges. isShared
 * finds neighbours through the model's geometry locator. The tool also owns a yellow actor that is
 * drawn in the main scene while the tool is active.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.Pair;

public class DeveloperTool extends CursorTool {

	private final MerlinData d_data;
	private final ModelScene d_scene;
	private final GenericActor d_actor;
	
	/**
	 * Static, so the last wall count entered is offered as the default the next time any instance
	 * asks.
	 */
	private static int s_lastWallCount = 1;
	
	public DeveloperTool(final ModelView mv, MerlinData data) {
		super(mv, new Func());
		d_data = data;
		d_scene = mv.getMainScene();
		// Overlay actor with its line and point drawing style; it is added to the scene in
		// activate and removed in deactivate.
		d_actor = new GenericActor();
		d_actor.setColor(Color.YELLOW);
		d_actor.setLineWidth(3.0);
		d_actor.setLineStipplePattern(1,(short)0xff00);
		d_actor.setPointSize(10.0);
	}
	
	@Override
	public void activate() {
		// The actor is added before the base activation.
		d_scene.addRenderableObjects(d_actor);
		super.activate();
		
		// The work runs on every activation; its exceptions are printed so that activation still
		// completes.
		try {
			doSomeWork();
		} catch (Exception t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public void deactivate() {
		d_scene.removeRenderableObjects(d_actor);
		super.deactivate();
	}

	private void doSomeWork() throws Exception {
		UIHook.run(getAttachedComponent(), "dev op", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				addWalls(app, md);
			}
		}, 0);
	}

	@SuppressWarnings("unused")
	private void addWalls(MerlinApp app, MerlinData md) {
		// A null answer ends the op with no change to the model.
		Integer numWalls = md.ui(()->guiInputDlg.getInteger(app.getActiveFrame(), "Num Walls", "Enter number of walls", s_lastWallCount));
		if (numWalls == null) {
			return;
		}
		
		s_lastWallCount = numWalls;
		
		List<Pair<EgressRoom, List<ICurve>>> boundaries = new ArrayList<>();		
		
		Collection<EgressRoom> rooms = md.selection.getDeepSelected(EgressRoom.class);
		// Boundaries are gathered for all rooms first, and the model is only changed afterwards
		// under the write lock.
		for (EgressRoom room : rooms) {
			List<ICurve> curves = new ArrayList<>();
						
			Model model = room.getModel();
			for (Face face : model.getFaces()) {
				if (face.edgeLoops.size() != 1 || face.edgeLoops.get(0).edges.size() < 2) {
					continue;
				}

				for (FaceLoop loop : face.edgeLoops) {
					// only faces with a single edge loop of at least two edges
					
					List<EdgeUse> eus = new ArrayList<>(loop.edges);
					// Shared edges sort before unshared ones, and within each group longer edges
					// come first, so eu1 and eu2 are the two best-ranked edges.
					eus.sort((first,second)->{
						boolean shared1 = isShared(md, room, first);
						boolean shared2 = isShared(md, room, second);
						if (shared1 != shared2) {
							if (shared1) {
								return -1;
							} else if (shared2) {
								return 1;
							}
						}
						
						return Double.compare(second.edge.curve.length(), first.edge.curve.length());
					});
					EdgeUse eu1 = eus.get(0);
					EdgeUse eu2 = eus.get(1);
					
					// Parameters are evenly spaced and the second edge is read in reverse: with
					// numWalls = 2, t1 is 1/3 then 2/3 and t2 is 2/3 then 1/3. A count of zero or
					// less adds no walls.
					for (int m=0;m<numWalls;++m) {
						double t1 = (m+1.)/(numWalls+1.);
						double t2 = (1.-t1);
						Point3d p1 = eu1.curve().get(t1);
						Point3d p2 = eu2.curve().get(t2);
						// Each wall runs from the first edge to the matching
						// point on the second edge.
						curves.add(new LineSeg(p1, p2));
					}
				}				
			}
			// Rooms that got no walls are left out, so they get no undo entry and no change.
			if (!curves.isEmpty()) {
				boundaries.add(new Pair<>(room, curves));
			}
		}
		
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin("Split Rooms");
			for (Pair<EgressRoom, List<ICurve>> pair : boundaries) {
				EgressRoom geom = pair.v1;
				// Restore entry is taken before addBoundary changes the room.
				Undo.insertUndoEntry_restore(md, geom);
				
				List<EgressRoom> splitGeom = geom.addBoundary(pair.v2, MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
				// With only one piece the room keeps its place in the hierarchy and just gains the
				// boundary. With more than one, the original is removed from its parent, the
				// pieces get separated properties and names, and they are added in its place, with
				// undo entries recorded before each hierarchy change.
				if (splitGeom.size() > 1) {
					Composite<?> parent = (Composite<?>)md.hierarchy.getParent(geom);
					Undo.insertUndoEntry_add(md, geom);
					parent.remove(geom);
					
					Undo.insertUndoEntry_delete(md, parent, splitGeom);
					RoomUtil.assignSeparatedProps(splitGeom, md.roomNameGen);
					parent.addAll(splitGeom);
				}
			}
			Undo.end(md);
		}
	}

	private static boolean isShared(MerlinData md, EgressRoom room, EdgeUse eu) {
		// The search box spans only the edge's two endpoints, so only objects the locator finds
		// near that box are tested.
		AABox bounds = new AABox();
		bounds.add(eu.edge.curve.get(0.0));
		bounds.add(eu.edge.curve.get(1.0));
		
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		boolean[] result = {false};
		IResult<IDisplayableGeomSrc> fresult = (obj,ctmt)->{
			// The room itself and any object that is not an EgressRoom are skipped.
			if (obj == room || !(obj instanceof EgressRoom)) {
				return;
			}
			
			EgressRoom room2 = (EgressRoom)obj;
			for (Face face : room2.getModel().getFaces()) {
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu2 : loop.edges) {
						// Any overlap between this edge and one edge of the other room, within the
						// given tolerances, marks the edge shared and stops scanning that room.
						double[] overlap = Inter3D.lineSeglineSegOverlap(eu.curve().get(0.0), eu.curve().get(1.0), eu2.curve().get(0.0), eu2.curve().get(1.0), 1e-9, 1e-12);
						if (overlap != null) {
							result[0] = true;
							return;
						}
					}
				}
			}
		};
		md.geomLocation.getLocator().find((ITest)bounds, fresult, 1);		
		return result[0];
	}

	private static long d_lastTime;

	private void makeObj(List<ImportedGeom> objs, List<Point3d> points) {
		if (points.size() > 1) {
			PolyLine line = new PolyLine(points.toArray(new Point3d[points.size()]));
			IPrimProps props = new IPrimProps.Edge(Color.RED, 2.0, IPrimProps.DEF_STIPPLE, 0);
			ImportedGeom ig = new ImportedGeom("Line " + (objs.size() + 1) + ": " + points.size(), new DisplayGeom(GeomNodeUtil.newNode(line), props));
			objs.add(ig);
		} else if (points.size() == 1) {
			System.err.println("Could not add point");
		}
	}
	
	private Point2d[] xformPoints(Matrix4d wlXform) {
		Point3d p1 = ShapeUtil.invXform(wlXform, d_p1);
		Point3d p2 = ShapeUtil.invXform(wlXform, d_p2);
		return new Point2d[]{new Point2d(p1.x, p1.y), new Point2d(p2.x, p2.y)};
	}
	
	private void updateActor() {
		d_actor.resetData();
		d_actor.addLine(d_p1, d_p2);
		for (Point3d isect : d_isects) {
			d_actor.addPoint(isect);
		}
		d_actor.finalizeData();
	}
	
	private Point3d d_p1 = new Point3d(), d_p2 = new Point3d();
	private List<Point3d> d_isects = new ArrayList<>();
	private Plane3d d_isectPlane = null;
	
	private static Random s_random = new Random(0);
	
	protected static class Func extends AToolFunction<DeveloperTool> {

		@Override
		public Cursor getCursor(DeveloperTool tool) {
			// No tool-specific cursor.
			return null;
		}
		
		@Override
		public void mouseDragged(DeveloperTool tool, MouseEvent e) {
		}

		@Override
		public void mouseMoved(DeveloperTool tool, MouseEvent e) {
		}

		@Override
		public void mousePressed(DeveloperTool tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			// Only a left press clears the stored intersection plane.
			tool.d_isectPlane = null;
		}
		
		@Override
		public void mouseReleased(DeveloperTool tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			} 
			
			CursorTool.Ray pickRay = tool.getPickRay(tool.getP1().referenceSnap);
			Point3d isect = new Point3d();
			Inter3D.linePlaneIntersection(isect, pickRay.begin, pickRay.dir, new Plane3d(0.,0.,1.,0.), 1e-9);
		}
		
	
	}
	
	private static List<LineSeg2D> allSegs = null;
	private static void beginSubTask(String message) {
		System.out.println(message);
		d_lastTime = System.nanoTime();
	}
	private static void endSubTask() {
		long endTime = System.nanoTime();
		System.out.println("took " + (endTime - d_lastTime)*1e-9);
	}
}
