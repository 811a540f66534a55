package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Drawing helpers of the debug view (immediate mode OpenGL, shapes in the XY plane).
 */
public final class RenderUtil {

	private RenderUtil() {}

	/** A line from a to b. */
	public static void lineTo(Point3d a, Point3d b) {
		// A null end point draws nothing.
		if (a == null || b == null) return;
		glBegin(GL_LINES);
		glVertex3d(a.x, a.y, a.z);
		glVertex3d(b.x, b.y, b.z);
		glEnd();
	}

	/** A line from p along v. */
	public static void lineSeg(Point3d p, Vector3d v) {
		if (p == null || v == null) return;
		lineTo(p, new Point3d(p.x + v.x, p.y + v.y, p.z + v.z));
	}

	/** A circle outline of the given radius around the origin. */
	public static void renderCircle(double radius, int segments) {
		glBegin(GL_LINE_LOOP);
		// segments must be positive; with 0 or fewer, no vertex is emitted.
		for (int i = 0; i < segments; i++) {
			double a = 2 * Math.PI * i / segments;
			glVertex3d(radius * Math.cos(a), radius * Math.sin(a), 0);
		}
		glEnd();
	}

	/** A filled disk of the given radius around the origin. */
	public static void renderDisk(double radius) {
		int segments = 36;
		glBegin(GL_TRIANGLE_FAN);
		glVertex3d(0, 0, 0);
		// i runs up to segments inclusive, so the last vertex repeats the first and closes the
		// fan. 36 segments give 38 vertices with the center.
		for (int i = 0; i <= segments; i++) {
			double a = 2 * Math.PI * i / segments;
			glVertex3d(radius * Math.cos(a), radius * Math.sin(a), 0);
		}
		glEnd();
	}

	/** A filled ring from the inner to the outer radius around the origin. */
	public static void renderRing(double innerRadius, double outerRadius, int slices) {
		glBegin(GL_QUAD_STRIP);
		// slices + 1 vertex pairs; the last pair repeats the first and closes the ring.
		for (int i = 0; i <= slices; i++) {
			double a = 2 * Math.PI * i / slices;
			double c = Math.cos(a), s = Math.sin(a);
			glVertex3d(innerRadius * c, innerRadius * s, 0);
			glVertex3d(outerRadius * c, outerRadius * s, 0);
		}
		glEnd();
	}

	public static void glColor4(Color c) {
		// Components 0..255 are cast to byte, and GL reads them back as unsigned, so 255 stays
		// full intensity.
		glColor4ub((byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue(), (byte) c.getAlpha());
	}

	public static void glColor4(int r, int g, int b, int a) {
		glColor4ub((byte) r, (byte) g, (byte) b, (byte) a);
	}

	public static Color toColor(Color3b c) {
		// A null color gives grey.
		return c == null ? Color.GRAY : c.get();
	}

	/** A new direct buffer holding the matrix in OpenGL (column-major) order. */
	public static DoubleBuffer toGLTransform(Matrix4d m) {
		// 16 doubles of 8 bytes each. LWJGL needs a direct buffer in native byte order.
		DoubleBuffer buf = ByteBuffer.allocateDirect(16 * 8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
		return toGLTransform(m, buf);
	}

	/** Fills buf with the matrix in OpenGL (column-major) order and returns it, ready to read. */
	public static DoubleBuffer toGLTransform(Matrix4d m, DoubleBuffer buf) {
		// clear lets a reused buffer be refilled from the start. The flip below sets position 0
		// and limit 16 for the GL call.
		buf.clear();
		// The column loop is the outer one, which gives column-major order: the element at row 0,
		// column 3 (x translation) lands at index 12.
		for (int col = 0; col < 4; col++)
			for (int row = 0; row < 4; row++)
				buf.put(m.getElement(row, col));
		buf.flip();
		return buf;
	}

	/** The node of the first triangle given, or null. */
	private static ANode getNode(Tri[] tris) {
		// Null entries are skipped; an empty or all-null array gives null.
		for (Tri tri : tris)
			if (tri != null) return tri.node;
		return null;
	}

	/**
	 * The movement of the animated node the triangles belong to, while the view shows animation;
	 * null if there is none.
	 */
	public static Matrix4d getAnimXform(GLView view, KB kb, Tri[] tris) {
		if (!view.testFilter(GLView.ANIMATION_FILTER.class)) return null;
		ANode node = getNode(tris);
		// A negative animation id means the room is not animated.
		if (node == null || node.getAnimationId() < 0) return null;
		Vector3d offset = node.getAnimOffset();
		Quat4d rot = node.getAnimRot();
		if (offset == null || rot == null) return null;
		Quat4d q = new Quat4d(rot);
		// An all-zero rotation is treated as no rotation.
		if (q.x == 0 && q.y == 0 && q.z == 0 && q.w == 0) q.w = 1;
		return new Matrix4d(q, offset, 1);
	}

	/**
	 * True if any of the triangles is shown. The rooms where elevator cars pick occupants up are
	 * shown only at the level where their car is.
	 */
	public static boolean isComponentVisible(GLView view, KB kb, Tri[] tris) {
		Set<ANode> elevatorNodes = view.getElevatorNodes(kb.getElevatorModel());
		for (Tri tri : tris) {
			if (tri == null) continue;
			// A single triangle outside the elevator pickup rooms makes the whole group visible.
			if (!elevatorNodes.contains(tri.node)) return true;
			ElevatorLevel level = tri.node.getElevatorLevel();
			// An elevator room with no level or no elevator counts as visible. Otherwise it is
			// visible only when its car is at this level. An empty or all-null array gives false.
			if (level == null || level.getElevator() == null || level.getElevator().getCurrentLevel() == level) return true;
		}
		return false;
	}
}
