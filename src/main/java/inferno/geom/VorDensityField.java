package inferno.geom;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

/**
 * Density of occupants from a Voronoi diagram of their positions: each occupant owns the cell of
 * points nearer to it than to any other, and the density in a cell is the occupant's weight
 * over the cell's area. Cells are clipped to the bounds given to the builder.
 */
public class VorDensityField implements IDensityField, Serializable
{
	private static final long serialVersionUID = 1L;

	/** How the density is read between occupants. */
	public static enum Interpolation
	{
		/** The density of the cell holding the point. */
		NONE,
		/** Densities of the nearest occupants, weighted by inverse distance. */
		INVERSE_DISTANCE;
	}

	public static final Interpolation DEF_INTERP = Interpolation.NONE;

	/** One occupant's cell. */
	public static class Cell implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final Point2d site;
		public final double weight;
		public final OccAgent agent;
		/** The cell outline, counterclockwise. */
		public final Point2d[] polygon;
		public final double area;

		Cell(Point2d site, double weight, OccAgent agent, Point2d[] polygon)
		{
			this.site = site;
			this.weight = weight;
			this.agent = agent;
			this.polygon = polygon;
			this.area = polygonArea(polygon);
		}

		/** weight / area, 0 for an empty cell. */
		public double getDensity()
		{
			// An empty or collapsed cell gives 0 instead of an infinite density.
			return area > 0 ? weight / area : 0;
		}
	}

	/** Collects occupant positions, then builds the field. */
	public static class Builder
	{
		private final double d_minX, d_minY, d_maxX, d_maxY, d_z;
		private final List<Point2d> d_sites = new ArrayList<>();
		private final List<Double> d_weights = new ArrayList<>();
		private final List<OccAgent> d_agents = new ArrayList<>();

		/** The bounds are the segments of the outer outline; cells are clipped to their box. */
		public Builder(Collection<LineSeg> bounds)
		{
			double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX, z = 0;
			for (LineSeg seg : bounds)
			{
				for (Point3d p : new Point3d[] { seg.p1, seg.p2 })
				{
					minX = Math.min(minX, p.x);
					minY = Math.min(minY, p.y);
					maxX = Math.max(maxX, p.x);
					maxY = Math.max(maxY, p.y);
					// z is the last endpoint read; 0 when there are no bounds.
					z = p.z;
				}
			}
			d_minX = minX;
			d_minY = minY;
			d_maxX = maxX;
			d_maxY = maxY;
			d_z = z;
		}

		public void add(Point2d site, double weight, OccAgent agent)
		{
			d_sites.add(site);
			d_weights.add(weight);
			d_agents.add(agent);
		}

		/**
		 * Builds the field; the room outline is kept for drawing. Returns null if the bounds
		 * are empty.
		 */
		public VorDensityField build(Collection<LineSeg> nodeGeom)
		{
			// With no bounds, min stays +inf and max stays -inf, so this test also rejects a box
			// of zero width or height.
			if (!(d_minX < d_maxX && d_minY < d_maxY)) return null;
			List<Cell> cells = new ArrayList<>(d_sites.size());
			for (int i = 0; i < d_sites.size(); i++)
			{
				Point2d si = d_sites.get(i);
				// Each cell starts as the whole box and is cut by the bisector with every other
				// site.
				List<Point2d> poly = new ArrayList<>(List.of(new Point2d(d_minX, d_minY), new Point2d(d_maxX, d_minY),
						new Point2d(d_maxX, d_maxY), new Point2d(d_minX, d_maxY)));
				for (int j = 0; j < d_sites.size() && !poly.isEmpty(); j++)
				{
					if (j == i) continue;
					Point2d sj = d_sites.get(j);
					// Equal sites have no bisector (nx = ny = 0). The later copies end empty, with
					// area and density 0.
					if (sj.x == si.x && sj.y == si.y)
					{
						// equal positions share their cell: the lower index keeps it
						if (j < i) poly.clear();
						continue;
					}
					poly = clipHalfPlane(poly, si, sj);
				}
				cells.add(new Cell(si, d_weights.get(i), d_agents.get(i), poly.toArray(new Point2d[0])));
			}
			List<LineSeg> geom = nodeGeom == null ? Collections.emptyList() : new ArrayList<>(nodeGeom);
			return new VorDensityField(cells, geom, d_z);
		}

		/** The part of poly nearer to a than to b (Sutherland-Hodgman with the bisector). */
		private static List<Point2d> clipHalfPlane(List<Point2d> poly, Point2d a, Point2d b)
		{
			double nx = b.x - a.x, ny = b.y - a.y;
			// n·x = c on the bisector, and n·x - c is negative nearer a. Example: a = (0, 0), b =
			// (2, 0) gives n = (2, 0), c = 2, the line x = 1.
			double c = (b.x * b.x + b.y * b.y - a.x * a.x - a.y * a.y) / 2;
			List<Point2d> out = new ArrayList<>(poly.size() + 1);
			for (int k = 0; k < poly.size(); k++)
			{
				Point2d p = poly.get(k), q = poly.get((k + 1) % poly.size());
				double dp = nx * p.x + ny * p.y - c, dq = nx * q.x + ny * q.y - c;
				// Vertices on the bisector are kept. A crossing is added only for a strict sign
				// change, so no vertex is doubled.
				if (dp <= 0) out.add(p);
				if ((dp < 0 && dq > 0) || (dp > 0 && dq < 0))
				{
					// dp and dq have opposite signs, so t lies strictly between 0 and 1.
					double t = dp / (dp - dq);
					out.add(new Point2d(p.x + t * (q.x - p.x), p.y + t * (q.y - p.y)));
				}
			}
			return out;
		}
	}

	private final List<Cell> d_cells;
	private final List<LineSeg> d_nodeGeom;
	private final double d_z;
	/**
	 * Not serialized; rebuilt by getOccAreas on the first call after reading.
	 */
	private transient Map<OccAgent, Face> d_occAreas;

	private VorDensityField(List<Cell> cells, List<LineSeg> nodeGeom, double z)
	{
		d_cells = cells;
		d_nodeGeom = nodeGeom;
		d_z = z;
	}

	public List<Cell> getCells()
	{
		return d_cells;
	}

	/** The outline of the room the field was built for. */
	public List<LineSeg> getNodeGeom()
	{
		return d_nodeGeom;
	}

	public double getZ()
	{
		return d_z;
	}

	/** The cell of each occupant, as a face at z = 0 (built once). */
	public synchronized Map<OccAgent, Face> getOccAreas()
	{
		if (d_occAreas == null)
		{
			Map<OccAgent, Face> areas = new LinkedHashMap<>();
			for (Cell cell : d_cells)
			{
				// Cells with fewer than three vertices or no agent are skipped, so the map can be
				// smaller than the cell list.
				if (cell.polygon.length < 3 || cell.agent == null) continue;
				Point3d[] pts = new Point3d[cell.polygon.length];
				for (int m = 0; m < pts.length; m++)
					pts[m] = new Point3d(cell.polygon[m].x, cell.polygon[m].y, 0);
				Model model = new Model();
				// The face is placed at z = 0, not at getZ().
				if (model.addPolygonFace(0, new thunderheadeng.geometry.Plane3d(0, 0, 1, 0), pts) && !model.getFaces().isEmpty())
					areas.put(cell.agent, model.getFaces().get(0));
			}
			d_occAreas = areas;
		}
		return d_occAreas;
	}

	/** The cell whose occupant is nearest to p, or null if there are none. */
	public Cell findCell(Point3d p)
	{
		Cell best = null;
		double bestDistSq = Double.POSITIVE_INFINITY;
		for (Cell cell : d_cells)
		{
			double dx = cell.site.x - p.x, dy = cell.site.y - p.y;
			double d = dx * dx + dy * dy;
			// The nearest site's cell holds p inside the box. Emptied duplicate cells are passed
			// over, so the kept copy is found. Points outside the box still get the nearest cell.
			if (d < bestDistSq && cell.polygon.length > 0)
			{
				bestDistSq = d;
				best = cell;
			}
		}
		return best;
	}

	@Override
	public double getDensity(Point3d p)
	{
		return getDensity(p, DEF_INTERP);
	}

	public double getDensity(Point3d p, Interpolation interp)
	{
		if (interp == Interpolation.NONE)
		{
			Cell cell = findCell(p);
			return cell == null ? 0 : cell.getDensity();
		}
		double sum = 0, wsum = 0;
		for (Cell cell : d_cells)
		{
			if (cell.polygon.length == 0) continue;
			double dx = cell.site.x - p.x, dy = cell.site.y - p.y;
			double d2 = dx * dx + dy * dy;
			// A point on a site takes that cell's density and avoids dividing by zero.
			if (d2 == 0) return cell.getDensity();
			// Example: sites at distances 1 and 2 with densities 2 and 1 weigh 1 and 0.25, giving
			// 2.25 / 1.25 = 1.8.
			double w = 1 / d2;
			sum += w * cell.getDensity();
			wsum += w;
		}
		return wsum > 0 ? sum / wsum : 0;
	}

	static double polygonArea(Point2d[] poly)
	{
		double a = 0;
		for (int m = 0; m < poly.length; m++)
		{
			Point2d p = poly[m], q = poly[(m + 1) % poly.length];
			a += p.x * q.y - q.x * p.y;
		}
		// Shoelace formula. abs makes winding order irrelevant; fewer than three points give 0.
		return Math.abs(a) / 2;
	}
}
