/*
 * Keeps the latest crowd statistics for an axis-aligned box. Each `update` call computes a
 * Voronoi-weighted density, two weighted speeds and a count of agents centred in the box, then
 * replaces `data` with a new immutable snapshot. The density comes from `getVoronoiDensity`, which
 * clips each nearby occupant's Voronoi face to the box rectangle. Until the first `update`, `data`
 * holds all zeros.
 */
package inferno.data2;

import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;

public class MeasurementRegion implements Serializable {
	static final long serialVersionUID = 1L;

	public final String name;
	public final AABox area;

	public Data data = new Data();

	public MeasurementRegion(String name, AABox area) {
		this.name = name;
		this.area = area;
	}

	public void update(KB kb) {
		double[] vals = { 0, 0 };
		AABox region = this.area;
		ToDoubleFunction<OccAgent> instSpeed = a -> a.getVel().length();
		// Speed along the start tangent of the agent's seek curve, clamped at zero so moving
		// against it counts as 0; with no curve the full speed is used. Example: velocity (1,1,0)
		// and tangent (1,0,0) give 1.
		ToDoubleFunction<OccAgent> dirSpeed = a -> {
			Vector3d vel = a.getVel();
			IParametric3D scurve = a.getSeekCurve();
			a.getSeekDir();
			if (scurve == null) {
				return vel.length();
			} else {
				Vector3d seekDir1 = scurve.getTangent(0);
				Util3D.safeNormalize(seekDir1, 0);

				return Math.max(0, vel.dot(seekDir1));
			}
		};
		// The order of the functions sets the slots: `vals[0]` receives the weighted instant speed
		// and `vals[1]` the weighted seek speed, matching `Data`'s velocity and seekVelocity
		// arguments.
		double vd = getVoronoiDensity(kb, region, vals, instSpeed, dirSpeed);

		// compute occupancy
		Collection<OccAgent> agentsCenterInside = new ArrayDeque<>();
		// Search results are filtered again so that only agents whose position point lies inside
		// the box are counted, not agents whose body merely overlaps it.
		kb.findOccs(region, true, (occ, ctmt) -> {
			if (region.contains(occ.getPos())) {
				agentsCenterInside.add(occ);
			}
		});
		int count = agentsCenterInside.size();

		Data d = new Data(kb.getCurrentSimTime(), count, vd, vals[0], vals[1]);
		this.data = d;
	}

	/** measure people per area */
	private double getClassicalDensity(KB kb, AABox bounds) {
		List<OccAgent> occs = new ArrayList<>();
		kb.findOccs(bounds, true, new IResult<OccAgent>() {
			@Override
			public void mark(OccAgent oa, Containment ctmt) {
				if (bounds.contains(oa.getPos())) {
					occs.add(oa);
				}
			}
		});
		// Area is width times depth, so height is ignored; a box with zero area gives an infinite
		// or NaN density.
		double areaOfBox = bounds.getWidth() * bounds.getDepth();
		double density = occs.size() / areaOfBox;
		return density;
	}

	/**
	 * Adds the nodes of the triangles found within the region to the provided
	 * {@link Consumer}
	 */
	public void getNodes(KB kb, Consumer<? super ANode> nodes) {
		// One node is passed per triangle found, so a node shared by several triangles may reach
		// the consumer more than once.
		AABox bounds = this.area;
		List<Tri> tris = kb.getMesh().findTris(bounds);
		if (tris.isEmpty()) {
			return;
		}

		for (Tri tri : tris) {
			nodes.accept(tri.node);
		}
	}

	/**
	 * measure people per area. Optionally, apply functions to the influence
	 * each occupant makes to the density, and store them in the corresponding
	 * positions in the vals[] array
	 */
	private double getVoronoiDensity(KB kb, AABox bounds, double[] vals, ToDoubleFunction<OccAgent>... valFuncs) {
		assert vals.length == valFuncs.length;
		// clear vals
		Arrays.fill(vals, 0);
		// find area nodes within box
		List<Tri> tris = kb.getMesh().findTris(bounds);
		if (tris.isEmpty()) {
			return 0;
		}
		// find voronoi diagram density field nodes
		Set<ANode> nodes = new LinkedIdentityHashSet();
		for (Tri tri : tris) {
			if (tri.node.getDensityField() instanceof VorDensityField) {
				nodes.add(tri.node);
			}
		}
		if (nodes.isEmpty()) {
			return 0;
		}

		double boundsArea = bounds.getWidth() * bounds.getDepth();
		double density = 0;
		Point3d[] boundsPts = { new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
				new Point3d(bounds.getMinX(), bounds.getMaxY(), 0),
				new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0),
				new Point3d(bounds.getMaxX(), bounds.getMinY(), 0) };
		Plane3d boundsPlane = new Plane3d(0, 0, -1, 0);
		// Agents whose position lies up to sqrt(2) outside the box in x or y are still considered,
		// since their Voronoi face can reach into the box.
		double root2 = Math.sqrt(2);
		AABox expandedBounds = new AABox(
				new Point3d(bounds.getMinX() - root2, bounds.getMinY() - root2, bounds.getMinZ()),
				new Point3d(bounds.getMaxX() + root2, bounds.getMaxY() + root2, bounds.getMaxZ()));
		AABox bounds2d = new AABox(bounds.getMinX(), bounds.getMinY(), 0, bounds.getMaxX(), bounds.getMaxY(), 0);
		for (ANode node : nodes) {
			VorDensityField densityField = (VorDensityField) node.getDensityField();
			for (Map.Entry<OccAgent, Face> entry : densityField.getOccAreas().entrySet()) {
				OccAgent agent = entry.getKey();
				Face f = entry.getValue();
				if (expandedBounds.contains(agent.getPos()) && bounds2d.intersects(f.getBounds())) {
					// only occupants near the region
					// compute intersection
					Model model = new Model();
					model.addPolygonFace(0, boundsPlane, boundsPts);
					model.addFace(f, new int[] { 1 });
					Predicate<Face> bothGroupsFilter = face -> face.partOfGroup(0) && face.partOfGroup(1);
					Collection<Face> inBounds = model.getFaces(bothGroupsFilter);
					// compute weighted density using what's in bounds
					double faceDensity = 1.0 / Math.min(100, f.getArea());
					for (Face fragment : inBounds) {
						double fraction = fragment.getArea() / boundsArea;
						density += fraction * faceDensity;
						// apply val funcs
						for (int m = 0; m < vals.length; m++) {
							vals[m] += fraction * valFuncs[m].applyAsDouble(agent);
						}
					}
				}
			}
		}
		return density;
	}

	/**
	 * Immutable snapshot of one measurement; the count is stored as a double like the other
	 * fields.
	 */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double time;
		public final double count;
		public final double density;
		public final double velocity;
		public final double seekVelocity;

		public Data() {
			this(0, 0, 0, 0, 0);
		}

		public Data(double time, double count, double density, double velocity, double seekVelocity) {
			this.time = time;
			this.count = count;
			this.density = density;
			this.velocity = velocity;
			this.seekVelocity = seekVelocity;
		}
	}
}
