package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.OccTarget;
import inferno.sim.KB;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * Draws occupant targets: a square marker (green while open, red while reserved) with its
 * facing direction, optionally sized by priority.
 */
public class RendOccTarget implements IRenderer<OccTarget> {

	/** Filter of the targets layer. */
	public static final class FILTER {}
	/** Size the markers by the targets' priority. */
	public static final class PRIORITY {}

	/**
	 * Half the side of the square, so the marker is 2 * SIZE wide.
	 */
	private static final double SIZE = 0.15;

	@Override
	public void renderOpaque(GLView view, KB kb, OccTarget target) {
		if (!view.testFilter(FILTER.class)) return;
		Point3d p = target.location.p;
		double size = SIZE;
		if (view.testFilter(PRIORITY.class))
			size *= 1 + Math.max(0, Math.min(4, target.priority));
		glPushAttrib(GL_CURRENT_BIT | GL_LINE_BIT);
		// Reserved is tested first, so a reserved target is red even while open. A target that is
		// neither reserved nor open is grey.
		if (target.isReserved()) glColor3d(0.9, 0.1, 0.1);
		else if (target.isOpen()) glColor3d(0.1, 0.7, 0.1);
		else glColor3d(0.4, 0.4, 0.4);
		glBegin(GL_QUADS);
		glVertex3d(p.x - size, p.y - size, p.z + 0.01);
		glVertex3d(p.x + size, p.y - size, p.z + 0.01);
		glVertex3d(p.x + size, p.y + size, p.z + 0.01);
		glVertex3d(p.x - size, p.y + size, p.z + 0.01);
		glEnd();
		if (target.orient != null) {
			glLineWidth(2);
			glColor3d(0, 0, 0);
			// The facing line is 3 times the half side long, along orient.
			RenderUtil.lineTo(new Point3d(p.x, p.y, p.z + 0.02),
					new Point3d(p.x + target.orient.x * size * 3, p.y + target.orient.y * size * 3, p.z + 0.02));
		}
		glPopAttrib();
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, OccTarget target) {
	}

	@Override
	public AABox getBounds(OccTarget target) {
		Point3d p = target.location.p;
		// The bounds ignore the priority scaling and the facing line, and have no depth in z.
		return new AABox(new Point3d(p.x - SIZE, p.y - SIZE, p.z), new Point3d(p.x + SIZE, p.y + SIZE, p.z));
	}
}
