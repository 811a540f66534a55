package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.vis.GLView;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Draws occupant density fields: the Voronoi cells of the occupants, colored by density, sampled
 * on a grid, or as triangles between each occupant and its cell.
 */
public class RendVorDensityField implements IRenderer<VorDensityField> {

	/** Density sampled on a grid. */
	public static final class DENSITY_SUBSAMPLE {}
	/** Density on the triangles from each occupant to its cell's edges. */
	public static final class DENSITY_TRIANGLES {}
	/** Density filling each Voronoi cell. */
	public static final class DENSITY_VOR {}
	/** Outline of the triangles. */
	public static final class TRI_OUTLINE_FILTER {}
	/** Outline of the Voronoi cells. */
	public static final class VOR_OUTLINE_FILTER {}

	/** Densities at or above this are drawn fully red (persons per square meter). */
	private static final double MAX_DENSITY = 4;
	/**
	 * The side of a grid cell for the sampled density, in model units.
	 */
	private static final double GRID = 0.25;

	private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
	/**
	 * Fast search samples the cell of the nearest occupant (no interpolation) and ignores
	 * d_interp.
	 */
	private boolean d_fastSearch = true;

	public void setInterp(VorDensityField.Interpolation interp) {
		d_interp = interp;
	}

	/** With fast search the grid is sampled by cell (nearest occupant), else by the chosen interpolation. */
	public void setFastSearch(boolean fastSearch) {
		d_fastSearch = fastSearch;
	}

	private static void densityColor(double density, double alpha) {
		// Density is clamped to 0..MAX_DENSITY and blends from green to red. 0 gives green, 2
		// gives (0.5, 0.5, 0), and 4 or more gives red.
		double t = Math.max(0, Math.min(1, density / MAX_DENSITY));
		glColor4d(t, 1 - t, 0, alpha);
	}

	@Override
	public void renderOpaque(GLView view, KB kb, VorDensityField fld) {
		// Outlines are drawn 0.02 above the field and the fills 0.01 above it, so outlines stay on
		// top of the fills.
		double z = fld.getZ() + 0.02;
		glPushAttrib(GL_CURRENT_BIT | GL_LINE_BIT);
		glLineWidth(1);
		if (view.testFilter(VOR_OUTLINE_FILTER.class)) {
			glColor3d(0.2, 0.2, 0.2);
			for (VorDensityField.Cell cell : fld.getCells()) {
				glBegin(GL_LINE_LOOP);
				for (Point2d p : cell.polygon) glVertex3d(p.x, p.y, z);
				glEnd();
			}
		}
		if (view.testFilter(TRI_OUTLINE_FILTER.class)) {
			glColor3d(0.4, 0.4, 0.8);
			glBegin(GL_LINES);
			for (VorDensityField.Cell cell : fld.getCells()) {
				for (Point2d p : cell.polygon) {
					glVertex3d(cell.site.x, cell.site.y, z);
					glVertex3d(p.x, p.y, z);
				}
			}
			glEnd();
		}
		glPopAttrib();
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, VorDensityField fld) {
		double z = fld.getZ() + 0.01;
		glPushAttrib(GL_CURRENT_BIT);
		if (view.testFilter(DENSITY_VOR.class)) {
			for (VorDensityField.Cell cell : fld.getCells()) {
				// A cell with fewer than 3 corners encloses no area to fill.
				if (cell.polygon.length < 3) continue;
				densityColor(cell.getDensity(), 0.4);
				glBegin(GL_POLYGON);
				for (Point2d p : cell.polygon) glVertex3d(p.x, p.y, z);
				glEnd();
			}
		}
		if (view.testFilter(DENSITY_TRIANGLES.class)) {
			// A single glBegin covers all cells; setting the color between vertices gives each
			// cell its own color.
			glBegin(GL_TRIANGLES);
			for (VorDensityField.Cell cell : fld.getCells()) {
				densityColor(cell.getDensity(), 0.4);
				for (int m = 0; m < cell.polygon.length; m++) {
					// The last corner wraps to the first, so each edge of a cell makes one
					// triangle with the site. 5 corners give 5 triangles.
					Point2d a = cell.polygon[m], b = cell.polygon[(m + 1) % cell.polygon.length];
					glVertex3d(cell.site.x, cell.site.y, z);
					glVertex3d(a.x, a.y, z);
					glVertex3d(b.x, b.y, z);
				}
			}
			glEnd();
		}
		if (view.testFilter(DENSITY_SUBSAMPLE.class)) {
			AABox box = getBounds(fld);
			// With no geometry the box is invalid, and nothing is sampled.
			if (box.isValid()) {
				glBegin(GL_QUADS);
				Point3d q = new Point3d();
				// The grid starts at the box minimum. The last row and column may reach up to GRID
				// past the maximum, and each cell is sampled at its center.
				for (double x = box.getMinX(); x < box.getMaxX(); x += GRID) {
					for (double y = box.getMinY(); y < box.getMaxY(); y += GRID) {
						q.set(x + GRID / 2, y + GRID / 2, z);
						double d = d_fastSearch ? fld.getDensity(q, VorDensityField.Interpolation.NONE) : fld.getDensity(q, d_interp);
						densityColor(d, 0.35);
						glVertex3d(x, y, z);
						glVertex3d(x + GRID, y, z);
						glVertex3d(x + GRID, y + GRID, z);
						glVertex3d(x, y + GRID, z);
					}
				}
				glEnd();
			}
		}
		glPopAttrib();
	}

	/** The box of the room outline the field was built for. */
	@Override
	public AABox getBounds(VorDensityField fld) {
		// Built only from the segment end points; with no segments the box stays empty.
		AABox box = new AABox();
		for (LineSeg seg : fld.getNodeGeom()) {
			box.add(seg.p1);
			box.add(seg.p2);
		}
		return box;
	}
}
