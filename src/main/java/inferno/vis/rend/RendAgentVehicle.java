/*
 * Draws an agent vehicle with OpenGL immediate-mode calls. renderTranslucent builds a prism from
 * the vehicle's footprint, shifted to the displayed height and optionally reoriented, picks a fill
 * from the agent's priority, and passes it to renderBox for eight points or renderShape otherwise;
 * both fill faces unless the agent is selected, then outline every edge and draw a facing line.
 * renderOpaque works only for a selected agent and overlays the path from the current seek point,
 * the seek curve and navigation-mesh directions. Both render methods hold the occupant's monitor
 * while reading its state, and lineTo lifts each line slightly.
 */
package inferno.vis.rend;

import inferno.data2.NavigateMeshData;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.sim.AgentVehicle;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

/** Render vehicle */
public class RendAgentVehicle {

	/**
	 * Filter key class: when the view filters all of it, renderTranslucent keeps the vehicle's
	 * stored points instead of reorienting the shape.
	 */
	public static class DISPLAY_ORIENT {
		public DISPLAY_ORIENT() {
		}
	};
	/**
	 * While false, unselected agents get filled faces; selected agents are drawn as outlines only
	 * in either case.
	 */
	private static boolean SEE_THROUGH_AGENTS = false;

	public static void renderOpaque(GLView view, KB kb, AgentVehicle obj)
			throws Exception {
		OccAgent agent = obj.getAgent();
		// Holds the occupant's monitor for the whole draw, the same lock renderTranslucent takes.
		synchronized (obj.getOcc()) {
			if (agent.isSelected()) {
				Point3d ptSeek = kb.getProps().getDbgP3D(obj.getOcc(), "pt_seek");
				GL11.glColor3d(0.9, 0.2, 0.2);
				PathFollow pf = agent.getPathFollow();
				if (pf != null && (pf.getPath() != null)) {
					int numKnownPoints = pf.getPath().getNumPoints(false);
					// Path points past the known ones are included unless the full-path filter
					// filters all of them.
					int numPoints = (!view.getFilters().isFilteringAllOf(
							RendOccAgent.FULL_PATH_FILTER.class)) ? pf.getPath()
							.getNumPoints(true) : numKnownPoints;
					IPathSeek[] pts = new IPathSeek[numPoints];
					for (int m = 0; m < numPoints; m++) {
						pts[m] = pf.getPath().pointAt(m);
					}
					// Finds the first path point whose seek point equals ptSeek so that drawing
					// starts there; -1 means no match and no path is drawn.
					int ixSeek = -1;
					for (int i = 0; i < pts.length; i++) {
						TriPoint p = pts[i].getSeekPt();
						if (p != null && ptSeek != null && p.p.equals(ptSeek)) {
							ixSeek = i;
							break;
						}
					}
					// With no recorded seek point the whole path is drawn from index 0, as long as
					// it has points.
					if (ptSeek == null && pts.length > 0) {
						ixSeek = 0;
					}
					if (ixSeek != -1) {
						GL11.glColor3d(0.9, 0.2, 0.2);
						RendOccAgent.point(pts[ixSeek].getSeekPt().p);
						for (int i = ixSeek; i < numPoints - 1; i++) {
							lineTo(pts[i].getSeekPt().p, pts[i + 1].getSeekPt().p);
							// After the last known point the color switches to magenta; with 3
							// known and 5 total points the segment from 2 to 3 stays red, while
							// point 3 and everything after it are magenta.
							if (i + 1 == numKnownPoints) {
								GL11.glColor3d(0.9, 0.2, 0.9);
							}
							RendOccAgent.point(pts[i + 1].getSeekPt().p);
						}
					}
				}
				if (ptSeek != null) {
					GL11.glColor3d(0.2, 0.8, 0.2);
					// Line width is saved here and restored by glPopAttrib after the seek curve.
					GL11.glPushAttrib(GL11.GL_LINE_BIT);
					GL11.glLineWidth(3f);
					IParametric3D curve = agent.getSeekCurve();
					if (curve instanceof LineSeg3D) {
						LineSeg3D seg = (LineSeg3D) curve;
						lineTo(seg.p1, seg.p2);
					} else {
						// A curve that is not a segment is approximated by 15 chords between
						// parameters i/15 and (i+1)/15, covering 0 to 1.
						int n = 15;
						for (int i = 0; i < n; i++) {
							// Figure out where to trace on curve.
							Point3d pt0 = curve.get((double) i / (double) n);
							Point3d pt1 = curve.get((double) (i + 1) / (double) n);
							Vector3d dir = Util3D.vector(pt0, pt1);
							RenderUtil.lineSeg(pt0, dir);
						}
					}
					GL11.glPushMatrix();
					{
						GL11.glTranslated(ptSeek.x, ptSeek.y, ptSeek.z + 0.05);
					}
					GL11.glPopMatrix();
					GL11.glPopAttrib();
				}

				// Render navmesh directions.
				Serializable navMeshDirsSer = kb.getProps().getDbgObj(obj.getOcc(),
						"NAVMESH_DIR");
				// The best direction is drawn at width 3 in whatever color is current from the
				// drawing above; every direction, the best included, is then drawn at width 1 in
				// blue.
				if (navMeshDirsSer != null) {
					GL11.glLineWidth(3.f);
					NavigateMeshData navMeshDirs = (NavigateMeshData) navMeshDirsSer;
					int best = navMeshDirs.getBestDirIndex();
					// The best index is used only when the direction list is not empty.
					if (!navMeshDirs.getData().isEmpty()
							&& navMeshDirs.getData().get(best).dir != null) {
						RenderUtil.lineSeg(obj.getOcc().getDisplayLoc(), navMeshDirs
								.getData().get(best).dir);
					}
					GL11.glLineWidth(1.f);
					GL11.glColor3d(0.0, 0, 1);
					for (NavigateMeshData.DirData dirData : navMeshDirs.getData()) {
						if (dirData.dir != null) {
							RenderUtil.lineSeg(obj.getOcc().getDisplayLoc(), dirData.dir);
						}
					}
				}
			}
		}
	}

	public static void renderTranslucent(GLView view, KB kb, AgentVehicle obj) {
		// Nothing is drawn when the properties report isNull or the occupant filter filters all
		// agents.
		if (kb.getProps().isNull()
				|| view.getFilters().isFilteringAllOf(RendOccAgent.OCC_FILTER.class)) {
			return;
		}
		synchronized (obj.getOcc()) {
			OccAgent agent = obj.getAgent();
			double locZ = obj.getOcc().getDisplayLoc().z;
			double zOffset = 0;
			double height = (obj.getOcc().bodyShape).getHeight();
			Point3d[] opoints = obj.getPoints();
			if (!view.getFilters().isFilteringAllOf(DISPLAY_ORIENT.class)) {
				PolygonShape oshape = obj.getShape().orientTo(
						obj.getOcc().displayOrient);
				oshape = (PolygonShape) oshape.moveTo(agent.getPos());
				opoints = oshape.getPoints();
			}
			// Bottom points fill the first half of the array and top points, raised by the body
			// height, the second half, so indices i and i + n are the same corner.
			Point3d[] points = new Point3d[2 * opoints.length];
			for (int i = 0; i < opoints.length; i++) {
				points[i] = new Point3d(opoints[i]);
				if (i == 0) {
					// The shift comes from the first point so that it matches the displayed
					// location; locZ 3.0 and a first point at z 2.8 add 0.2 to every bottom point.
					zOffset = locZ - points[i].z;
				}
				points[i].z += zOffset;
			}
			for (int i = 0; i < opoints.length; i++) {
				Point3d p = points[i];
				points[i + opoints.length] = new Point3d(p.x, p.y, p.z + height);
			}
			Color cFill = RenderUtil.toColor(obj.getOcc().visColor);

			// Priority bands are 0.5 wide: 1.2 gives yellow, and negative values, values of 2.5 or
			// more, and NaN fall through to black.
			if (!view.getFilters().isFilteringAllOf(RendOccAgent.COLOR_PRIORITY_FILTER.class)) {
				double agg = agent.getPriority(kb);
				if (agg >= 0.0 && agg < 0.5) {
					cFill = Color.BLUE;
				} else if (agg >= 0.5 && agg < 1.0) {
					cFill = Color.GREEN;
				} else if (agg >= 1.0 && agg < 1.5) {
					cFill = Color.YELLOW;
				} else if (agg >= 1.5 && agg < 2.0) {
					cFill = Color.ORANGE;
				} else if (agg >= 2.0 && agg < 2.5) {
					cFill = Color.RED;
				} else {
					cFill = Color.BLACK;
				}
			}
			// Eight points mean a four-cornered footprint, drawn as a Box3d; any other footprint
			// goes through the general prism drawing.
			if (points.length == 8) {
				Box3d box = new Box3d(points);
				renderBox(box, obj, cFill, height);
			} else {
				renderShape(points, obj, cFill, height);
			}
		}
	}

	/**
	 * Expects the doubled array from renderTranslucent, bottom ring first and top ring second.
	 */
	private static void renderShape(Point3d[] points, AgentVehicle obj, Color c,
			double height) {
		assert (points.length % 2) == 0;
		// n sided prism. Draw sides, then bottom and top.
		Point3d[][] sides = new Point3d[points.length / 2][4];
		for (int i = 0; i < points.length / 2; i++) {
			// Side quad between points i and i+1
			sides[i][0] = points[i];
			// The modulo wraps the last side back to corner 0; with five corners, side 4 uses
			// bottom points 4 and 0 and top points 5 and 9.
			sides[i][1] = points[(i + 1) % (points.length / 2)];
			sides[i][2] = points[(i + 1) % (points.length / 2) + points.length
					/ 2];
			sides[i][3] = points[i + points.length / 2];
		}

		OccAgent agent = obj.getAgent();
		if (!SEE_THROUGH_AGENTS && !agent.isSelected()) {
			GL11.glBegin(GL11.GL_QUADS);
			{
				int r = c.getRed();
				int g = c.getGreen();
				int b = c.getBlue();
				// A fill of exactly (0x66, 0x66, 0xFF) is drawn with its red set to 0.
				if (r == 0x66 && g == 0x66 && b == 0xFF) {
					r = 0;
				}
				GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
				for (Point3d[] face : sides) {
					for (int m = 0; m < 4; m++) {
						Point3d p = face[m];
						GL11.glVertex3d(p.x, p.y, p.z);
					}
				}
			}
			GL11.glEnd();
			// Bottom cap, then top cap, each as one polygon over its half of the array.
			GL11.glBegin(GL11.GL_POLYGON);
			{
				for (int i = 0; i < points.length / 2; i++) {
					Point3d p = points[i];
					GL11.glVertex3d(p.x, p.y, p.z);
				}
			}
			GL11.glEnd();
			GL11.glBegin(GL11.GL_POLYGON);
			{
				for (int i = points.length / 2; i < points.length; i++) {
					Point3d p = points[i];
					GL11.glVertex3d(p.x, p.y, p.z);
				}
			}
			GL11.glEnd();
		}
		// Outline edges, then view direction line.

		GL11.glColor3d(0.0, 0.0, 0.0);
		for (Point3d[] face : sides) {
			for (int m = 0; m < 4; m++) {
				int n = (m + 1) % 4;
				Point3d p = face[m];
				Point3d p2 = face[n];
				lineTo(p, p2);
			}
		}
		// Facing line runs from the displayed location raised by the body height, half the body
		// length along the normalized facing direction, kept level by resetting z.
		Point3d center = new Point3d(obj.getOcc().getDisplayLoc());
		center.z = center.z + height;
		Point3d dirP = new Point3d(center);
		double length = obj.getBody().length / 2.0;
		Vector3d add = new Vector3d(agent.getDirFacing());
		add.normalize();
		add.scale(length);
		dirP.add(add);
		dirP.z = center.z;
		lineTo(center, dirP);
	}

	public static AABox getBounds(AgentVehicle obj) {
		return obj.getCurrentBoundingBox();

	}

	private static void renderBox(Box3d box, AgentVehicle obj, Color c,
			double height) {
		// Saves the current color, which this method changes for the fill and outlines.
		GL11.glPushAttrib(GL11.GL_CURRENT_BIT);
		OccAgent agent = obj.getAgent();
		if (!SEE_THROUGH_AGENTS && !agent.isSelected()) {
			GL11.glBegin(GL11.GL_QUADS);
			{
				int r = c.getRed();
				int g = c.getGreen();
				int b = c.getBlue();
				if (r == 0x66 && g == 0x66 && b == 0xFF) {
					r = 0;
				}
				GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
				for (Point3d[] face : box.getFaces()) {
					for (int m = 0; m < 4; m++) {
						Point3d p = face[m];
						GL11.glVertex3d(p.x, p.y, p.z);
					}
				}
			}
			GL11.glEnd();
		}
		// Outline edges, then view direction line.

		GL11.glColor3d(0.0, 0.0, 0.0);
		for (Point3d[] face : box.getFaces()) {
			for (int m = 0; m < 4; m++) {
				int n = (m + 1) % 4;
				Point3d p = face[m];
				Point3d p2 = face[n];
				lineTo(p, p2);
			}
		}
		Point3d center = new Point3d(obj.getOcc().getDisplayLoc());
		center.z = center.z + height;
		Point3d dirP = new Point3d(center);
		double length = obj.getBody().length / 2.0;
		Vector3d add = new Vector3d(agent.getDirFacing());
		add.normalize();
		add.scale(length);
		dirP.add(add);
		dirP.z = center.z;
		lineTo(center, dirP);
		GL11.glPushMatrix();
		{
			// Also outlines the occupant radius as a 16-segment circle at the displayed location,
			// which renderShape does not draw.
			double radius = agent.getOccupantRadius();
			center = new Point3d(obj.getOcc().getDisplayLoc());
			GL11.glTranslated(center.x, center.y, center.z);
			RenderUtil.renderCircle(radius, 16);
		}
		GL11.glPopMatrix();
		// Restores the attribute state pushed at the start of this method.
		GL11.glPopAttrib();
	}

	private static void lineTo(Point3d loc, Point3d pt) {
		GL11.glBegin(GL11.GL_LINES);
		{
			// jitter up to ensure no z-fighting
			GL11.glVertex3d(loc.x, loc.y, loc.z + 0.01);
			GL11.glVertex3d(pt.x, pt.y, pt.z + 0.01);
		}
		GL11.glEnd();
	}
}
