/*
 * Draws an occupant source as a thick black outline of its bounding box in the translucent pass;
 * the opaque pass draws nothing. With the SEGMENTS filter, it also draws the source's triangles as
 * translucent green fills with dark edges, and its line segments in green. Lighting is turned off,
 * and color, line and enable state are pushed and popped around the drawing.
 */
package inferno.vis.rend;

import inferno.sim.KB;
import inferno.sim.occsource.OccSource;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import static org.lwjgl.opengl.GL11.*;

import thunderheadeng.geometry.AABox;

public class RendOccSource implements IRenderer<OccSource> {

	public static final class SEGMENTS {}

	public void renderOpaque(GLView view, KB kb, OccSource obj) throws Exception {
	}

	public void renderTranslucent(GLView view, KB kb, OccSource obj) throws Exception {
		glPushAttrib(GL_CURRENT_BIT | GL_LINE_BIT | GL_ENABLE_BIT);
		glDisable(GL_LIGHTING);

		AABox box = obj.getBounds();
		Point3d[][] faces = box.getFaces();
		glColor3d(0,0,0);
		glLineWidth(3);
		for (int i=0; i<faces.length; i++) {
			// Every face is taken to have as many vertices as the first face; the extra line after
			// the loop closes each face back to its first vertex.
			for (int j=0; j<faces[0].length - 1; j++) {
				lineTo(faces[i][j], faces[i][j+1]);
			}
			lineTo(faces[i][faces[0].length-1], faces[i][0]);
		}


		// triangles and line segments of the source:
		if (view.testFilter(SEGMENTS.class)) {
			OccSource.GeomChoice[] tris = obj.getTris();
			if (tris.length > 0) {
				glColor4d(0,1,0,0.2);
				glBegin(GL_TRIANGLES);
				for (OccSource.GeomChoice tri : tris) {
					// Each triangle choice uses its first three points, and each line-segment
					// choice below uses its first two.
					for (int m=0; m<3; m++) {
						Point3d p = tri.geom[m];
						vertex3d(p);
					}
				}
				glEnd();

				glLineWidth(1);
				glColor4d(0,0,0,0.8);
				glBegin(GL_LINES);
				for (OccSource.GeomChoice tri : tris) {
					for (int m=0; m<3; m++) {
						vertex3d(tri.geom[m]);
						vertex3d(tri.geom[(m+1)%3]);
					}
				}
				glEnd();
			}

			OccSource.GeomChoice[] lines = obj.getLineSegments();
			if (lines.length > 0) {
				glColor4d(0,1,0,0.5);
				glLineWidth(3);
				glBegin(GL_LINES);
					for (OccSource.GeomChoice ls : lines) {
						for (int m=0; m<2; m++) {
							vertex3d(ls.geom[m]);
						}
					}
				glEnd();
			}
		}

		
		glPopAttrib();
	}

	public AABox getBounds(OccSource obj) {
		return obj.getBounds();
	}

	private void lineTo(Point3d from, Point3d to) {
		glBegin(GL_LINES);
		glVertex3d(from.x, from.y, from.z); glVertex3d(to.x, to.y, to.z);
		glEnd();
	}
}
