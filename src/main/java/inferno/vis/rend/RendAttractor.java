/*
 * Draws attractors as filled disks with black outlines, using two display lists compiled on first
 * use and then reused for every attractor. renderTranslucent translates and scales these
 * unit-radius lists to the attractor's location, colored by influence when that view is enabled,
 * and getBounds returns the matching flat box. The list creation and drawing calls need a current
 * OpenGL context.
 */
package inferno.vis.rend;

import common.vis.ColorMaps;

import inferno.data2.AttractorSim;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.vis.GLView;

import java.awt.Color;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;

public class RendAttractor implements IRenderer<AttractorSim> {

	private static final double DEFAULT_RADIUS = 1.0;

	public static final class FILTER { // filter
	}

	public static final class INFLUENCE { // influence view
	}

	private static final Color COLOR = Color.orange;

	private int d_diskId = -1;
	private int d_outlineId = -1;

	/**
	 * -1 marks the list as not yet built; afterwards the same id is returned on every call.
	 */
	private int getDisk() {
		if (d_diskId == -1) {
			d_diskId = GL11.glGenLists(1);
			GL11.glNewList(d_diskId, GL11.GL_COMPILE);
			RenderUtil.renderDisk(DEFAULT_RADIUS);
			GL11.glEndList();
		}
		return d_diskId;
	}

	private int getOutline() {
		if (d_outlineId == -1) {
			d_outlineId = GL11.glGenLists(1);
			GL11.glNewList(d_outlineId, GL11.GL_COMPILE);
			RenderUtil.renderCircle(DEFAULT_RADIUS, 16);
			GL11.glEndList();
		}
		return d_outlineId;
	}

	@Override
	public void renderOpaque(GLView view, KB kb, AttractorSim obj)
			throws Exception {
		// nothing

	}

	@Override
	public void renderTranslucent(GLView view, KB kb, AttractorSim obj)
			throws Exception {
		if (!view.testFilter(FILTER.class)) {
			return;
		}
		TriPoint tp = obj.getLocation();
		if (tp == null) {
			return;
		}
		GL11.glPushMatrix();
		{
			Point3d p = tp.p;
			GL11.glTranslated(p.x, p.y, p.z + 0.05);
			// Line-of-sight attractors use their influence radius, the rest the default 1.0;
			// scaling only x and y keeps the disk flat.
			double radius = obj.awareness == AttractorSim.Awareness.LINE_OF_SIGHT ? obj.influenceRadius
					: DEFAULT_RADIUS;
			GL11.glScaled(radius, radius, 1.0);
			if (view.testFilter(INFLUENCE.class)) {
				// Influence goes through linInterp and then onto the rainbow map, keeping the
				// default color's alpha.
				double intensity = KnownFuncs.linInterp(0.0, 0.0, 1.0, 1.0,
						obj.getInfluence());
				float[] c = new float[3];
				ColorMaps.RAINBOW2.getColor((float) intensity, c);
				GL11.glColor4f(c[0], c[1], c[2], COLOR.getAlpha() / 255.f);
			} else {
				RenderUtil.glColor4(COLOR);
			}
			GL11.glCallList(getDisk());
			RenderUtil.glColor4(Color.BLACK);
			GL11.glCallList(getOutline());
		}
		GL11.glPopMatrix();
	}

	/** AABOX surrounding the location. */
	@Override
	public AABox getBounds(AttractorSim obj) {
		TriPoint tp = obj.getLocation();
		if (tp == null) {
			return new AABox();
		}
		Point3d p = tp.p;
		// Same radius rule as rendering; an influence radius of 4 at (10, 2, 0) gives x from 6 to
		// 14 and y from -2 to 2, with z fixed at 0.
		double radius = obj.awareness == AttractorSim.Awareness.LINE_OF_SIGHT ? obj.influenceRadius
				: DEFAULT_RADIUS;
		return new AABox(p.x - radius, p.y - radius, p.z, p.x + radius, p.y
				+ radius, p.z);
	}
}
