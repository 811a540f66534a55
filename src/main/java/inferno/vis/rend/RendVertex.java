package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.Vertex;
import inferno.sim.KB;
import inferno.vis.GLView;

import thunderheadeng.geometry.AABox;

/**
 * Draws mesh vertices as points.
 */
public class RendVertex implements IRenderer<Vertex> {

	/** Filter of the vertices layer. */
	public static final class VISIBLE {}

	@Override
	public void renderOpaque(GLView view, KB kb, Vertex v) {
		// The vertex is drawn only when the view's filter test for VISIBLE passes.
		if (!view.testFilter(VISIBLE.class)) return;
		// Point size and color are restored afterwards for the next renderer.
		glPushAttrib(GL_POINT_BIT | GL_CURRENT_BIT);
		glPointSize(3);
		glColor3d(0, 0, 0);
		glBegin(GL_POINTS);
		vertex3d(v.p);
		glEnd();
		glPopAttrib();
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, Vertex v) {
	}

	@Override
	public AABox getBounds(Vertex v) {
		// A degenerate box at the vertex itself.
		return new AABox(v.p);
	}
}
