package inferno.vis.rend;

import inferno.sim.KB;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;

/**
 * Draws objects of one class in the simulator's debug view. Opaque parts are drawn first for all
 * objects, then translucent parts with blending on.
 */
public interface IRenderer<T> {

	/**
	 * Called for every object before any renderTranslucent call.
	 */
	void renderOpaque(GLView view, KB kb, T obj) throws Exception;

	/**
	 * Called with blending on, after all opaque parts are drawn.
	 */
	void renderTranslucent(GLView view, KB kb, T obj) throws Exception;

	/** The box the object takes up, for framing the view. */
	AABox getBounds(T obj);

	/** Emits a vertex at p (between glBegin and glEnd). */
	default void vertex3d(Point3d p) {
		GL11.glVertex3d(p.x, p.y, p.z);
	}
}
