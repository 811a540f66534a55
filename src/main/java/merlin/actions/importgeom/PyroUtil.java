package merlin.actions.importgeom;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

/**
 * Geometry helpers for fire-model imports.
 */
public class PyroUtil {

	private PyroUtil() {
	}

	/**
	 * The outer boundary of a set of computational meshes (boxes): each box face, less the parts
	 * where another box touches it from outside, as rectangles in the face group of the box's index.
	 */
	public static Model mergeGrids(List<AABox> grids) {
		// Each box adds its faces in face group i, so getGridFaces finds them by the box's index
		// in grids.
		Model model = new Model();
		for (int i = 0; i < grids.size(); ++i) {
			double[] min = toArray(grids.get(i).getMin()), max = toArray(grids.get(i).getMax());
			for (int a = 0; a < 3; ++a) {
				for (int side = 0; side < 2; ++side)
					addFace(model, grids, i, min, max, a, side == 1);
			}
		}
		return model;
	}

	/** The faces of the merged model that belong to grid gridIx. */
	public static List<Face> getGridFaces(Model mergedGrids, int gridIx) {
		return mergedGrids.getFaces(gridIx);
	}

	/** Adds the uncovered parts of the face of box i normal to axis a, on its max or min side. */
	private static void addFace(Model model, List<AABox> grids, int i, double[] min, double[] max, int a, boolean maxSide) {
		// u and v are the other two axes in cyclic order, e.g. a = 2 gives u = 0, v = 1.
		int u = (a + 1) % 3, v = (a + 2) % 3;
		double c = maxSide ? max[a] : min[a];
		// A box with no extent along u or v has no area on this face.
		if (max[u] - min[u] <= Model.TOL || max[v] - min[v] <= Model.TOL)
			return;

		// rectangles (u0, v0, u1, v1) of the boxes touching this face from outside
		List<double[]> covers = new ArrayList<>();
		// The face's edges and each cover's edges cut the face into cells that are each wholly
		// covered or wholly open. For example, u from 0 to 4 with a cover from 1 to 3 gives cells
		// 0-1, 1-3 and 3-4.
		TreeSet<Double> us = new TreeSet<>(List.of(min[u], max[u]));
		TreeSet<Double> vs = new TreeSet<>(List.of(min[v], max[v]));
		for (int j = 0; j < grids.size(); ++j) {
			if (j == i)
				continue;
			double[] jmin = toArray(grids.get(j).getMin()), jmax = toArray(grids.get(j).getMax());
			// A box touches the max side from outside when its min along a equals c within
			// Model.TOL. It touches the min side when its max does.
			double touch = maxSide ? jmin[a] : jmax[a];
			if (Math.abs(touch - c) > Model.TOL)
				continue;
			double u0 = Math.max(min[u], jmin[u]), u1 = Math.min(max[u], jmax[u]);
			double v0 = Math.max(min[v], jmin[v]), v1 = Math.min(max[v], jmax[v]);
			if (u1 - u0 <= Model.TOL || v1 - v0 <= Model.TOL)
				continue;
			covers.add(new double[] { u0, v0, u1, v1 });
			us.add(u0);
			us.add(u1);
			vs.add(v0);
			vs.add(v1);
		}

		Vector3d normal = new Vector3d();
		setAxis(normal, a, maxSide ? 1 : -1);
		Double[] ua = us.toArray(new Double[0]), va = vs.toArray(new Double[0]);
		for (int iu = 0; iu + 1 < ua.length; ++iu) {
			for (int iv = 0; iv + 1 < va.length; ++iv) {
				double u0 = ua[iu], u1 = ua[iu + 1], v0 = va[iv], v1 = va[iv + 1];
				// Testing only the cell's center is enough: a cell lies wholly inside or outside
				// each cover.
				if (u1 - u0 <= Model.TOL || v1 - v0 <= Model.TOL || covered(covers, (u0 + u1) / 2, (v0 + v1) / 2))
					continue;
				Point3d[] pts = {
					point(a, c, u, u0, v, v0), point(a, c, u, u1, v, v0),
					point(a, c, u, u1, v, v1), point(a, c, u, u0, v, v1) };
				// Swapping the second and fourth corners reverses the winding to match the negated
				// normal of a min-side face.
				if (!maxSide) {
					Point3d t = pts[1];
					pts[1] = pts[3];
					pts[3] = t;
				}
				model.addPolygonFace(i, new Plane3d(normal, pts[0]), pts);
			}
		}
	}

	private static boolean covered(List<double[]> covers, double u, double v) {
		for (double[] r : covers) {
			if (u > r[0] && u < r[2] && v > r[1] && v < r[3])
				return true;
		}
		return false;
	}

	private static Point3d point(int a, double c, int u, double uval, int v, double vval) {
		double[] p = new double[3];
		p[a] = c;
		p[u] = uval;
		p[v] = vval;
		return new Point3d(p);
	}

	private static void setAxis(Vector3d vec, int axis, double val) {
		if (axis == 0)
			vec.x = val;
		else if (axis == 1)
			vec.y = val;
		else
			vec.z = val;
	}

	private static double[] toArray(Point3d p) {
		return new double[] { p.x, p.y, p.z };
	}
}
