package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.ANode;
import inferno.geom.ConnectedMesh;
import inferno.geom.ValueFld;
import inferno.sim.KB;
import inferno.vis.GLView;

import thunderheadeng.geometry.AABox;

/**
 * Draws a room's fine triangulation (its sub-mesh) and the distance fields to its doors, as
 * computed for occupants filling the room.
 */
public class RendNode implements IRenderer<ANode> {

	/** Outline of the sub-mesh triangles. */
	public static final class FILTER_SUBMESH {}
	/** Distances to the doors that are in use. */
	public static final class FILTER_DOOR_DISTS {}
	/** Distances to all the room's doors. */
	public static final class FILTER_ALL_DOOR_DISTS {}

	/** Only the room fields already computed are drawn, so drawing never starts a computation. */
	@Override
	public void renderOpaque(GLView view, KB kb, ANode node) {
		// Doors, and rooms without a sub-mesh, draw nothing.
		if (node.isDoor() || !node.hasSubMesh()) return;
		// The sub-mesh outline is drawn only when FILTER_SUBMESH passes.
		ConnectedMesh mesh = node.getSubMesh(kb).mesh;
		if (view.testFilter(FILTER_SUBMESH.class)) {
			glPushAttrib(GL_CURRENT_BIT | GL_LINE_BIT);
			glLineWidth(1);
			glColor3d(0.5, 0.5, 0.7);
			glBegin(GL_LINES);
			for (ConnectedMesh.Edge e : mesh.edges) {
				vertex3d(e.n1.p);
				vertex3d(e.n2.p);
			}
			glEnd();
			glPopAttrib();
		}
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, ANode node) {
		if (node.isDoor() || !node.hasSubMesh()) return;
		ANode.DistFldInfo info = null;
		// When both filters pass, the field of all doors wins. Each field is used only when its
		// has... check reports it already computed.
		if (view.testFilter(FILTER_ALL_DOOR_DISTS.class) && node.hasAllDoorDistMap(kb))
			info = node.getAllDoorsDistMap(kb);
		else if (view.testFilter(FILTER_DOOR_DISTS.class) && node.hasDoorDistMap())
			info = node.getDoorDistMap(kb);
		// Nothing is drawn when neither field is wanted or computed.
		if (info == null) return;
		renderField(info.dists);
	}

	/** Colors the triangles by value, from red (low) to blue (high). */
	private void renderField(ValueFld fld) {
		double min = fld.dataBounds[0], max = fld.dataBounds[1];
		// A flat field (max not above min) uses a range of 1, which avoids dividing by zero. With
		// min 2 and max 10, a value of 6 gives t = 0.5.
		double range = max > min ? max - min : 1;
		glPushAttrib(GL_CURRENT_BIT);
		glBegin(GL_TRIANGLES);
		for (ConnectedMesh.Tri tri : fld.mesh.tris) {
			for (ConnectedMesh.Vertex v : tri.verts) {
				double val = fld.vertVals.applyAsDouble(v.id);
				// Infinite or NaN values are drawn as the high end, pure blue.
				double t = Double.isFinite(val) ? (val - min) / range : 1;
				// t = 0 gives red and t = 1 gives blue, both at half alpha.
				glColor4d(1 - t, 0.2, t, 0.5);
				vertex3d(v.p);
			}
		}
		glEnd();
		glPopAttrib();
	}

	@Override
	public AABox getBounds(ANode node) {
		return node.getGeometryBounds();
	}
}
