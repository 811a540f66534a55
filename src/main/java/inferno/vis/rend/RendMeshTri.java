package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;

/**
 * Fills mesh triangles: by terrain (open floor, stairs, ramps), darker where movement is
 * blocked or slowed, or by their flags.
 */
public class RendMeshTri implements IRenderer<Tri> {

	/** Color triangles by their flags instead of their terrain. */
	public static final class COLOR_BY_FLAGS {}

	/**
	 * Reused for each animated triangle, so drawing does not allocate a direct buffer per
	 * triangle.
	 */
	private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);

	/**
	 * Triangles have no opaque part; they are drawn only in the translucent pass.
	 */
	@Override
	public void renderOpaque(GLView view, KB kb, Tri tri) {
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, Tri tri) {
		// Triangles of elevator pickup rooms whose car is at another level are skipped.
		if (!RenderUtil.isComponentVisible(view, kb, new Tri[] { tri })) return;
		// The current color is saved and restored, so the next renderer does not inherit this
		// triangle's color.
		glPushAttrib(GL_CURRENT_BIT);
		// Flag coloring overrides terrain. Otherwise blocking comes before impeding, and impeding
		// before stair and ramp, so a blocking stair is drawn dark.
		if (view.testFilter(COLOR_BY_FLAGS.class)) {
			if (tri.testAnyFlags(Tri.FLAG_INVERSE_TRI)) glColor4d(1, 0, 0, 0.4);
			else if (tri.testAnyFlags(Tri.FLAG_NEAR_INVERSE_TRI)) glColor4d(1, 0.6, 0, 0.4);
			else glColor4d(0.6, 0.6, 0.6, 0.2);
		} else if (tri.isBlocking()) {
			glColor4d(0.2, 0.2, 0.2, 0.5);
		} else if (tri.isImpeding()) {
			glColor4d(0.6, 0.4, 0.2, 0.35);
		} else if (tri.terrain.isStair()) {
			glColor4d(0.3, 0.5, 0.9, 0.25);
		} else if (tri.terrain.isRamp()) {
			glColor4d(0.3, 0.8, 0.5, 0.25);
		} else {
			glColor4d(0.8, 0.8, 0.8, 0.2);
		}
		Matrix4d xform = RenderUtil.getAnimXform(view, kb, new Tri[] { tri });
		// The matrix is pushed only for an animated room, and the pop below uses the same test.
		if (xform != null) {
			glPushMatrix();
			glMultMatrix(RenderUtil.toGLTransform(xform, d_matrixBuffer));
		}
		glBegin(GL_TRIANGLES);
		for (int m = 0; m < 3; m++)
			vertex3d(tri.v[m].p);
		glEnd();
		if (xform != null) glPopMatrix();
		glPopAttrib();
	}

	@Override
	public AABox getBounds(Tri tri) {
		return tri.getBoundingBox();
	}
}
