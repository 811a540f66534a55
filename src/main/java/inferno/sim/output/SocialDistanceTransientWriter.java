/*
 * Writes one CSV row per active occupant for each frame, giving its nearest reachable neighbour
 * and how many neighbours lie within 1, 2 and 3 m. writeFrame works in two phases. A parallel pass
 * finds neighbours within the detection radius, caches a social distance per unordered pair and
 * picks the nearest, storing results in lists indexed by agent ID; a sequential pass then writes
 * rows from those lists. getSocialDistance is shared with the accumulated writer. open must
 * precede writeHeader and writeFrame.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.UnorderedPair;

public class SocialDistanceTransientWriter implements Serializable, Closeable {

	static final long serialVersionUID = 1L;


	/**
	 * Thirteen columns, in the order writeFrame adds cells to each row, including the three empty
	 * cells used when no closest occupant exists.
	 */
	public static enum Header implements Supplier<ColHeaderString> {
		TIME					(intl("Time (s)")),
		OCC_ID					(intl("ID")),
		OCC_NAME				(intl("Name")),
		OCC_GROUP_ID			(intl("Group ID")),

		CLOSEST_ID				(intl("Closest Occupant ID")),
		CLOSEST_NAME			(intl("Closest Occupant Name")),
		CLOSEST_DIST			(intl("Closest Occupant Distance (m)")),

		WITHIN_1M				(intl("Occupants Within 1m (count)")),
		WITHIN_1M_ID			(intl("Occupants Within 1m IDs")),

		WITHIN_2M				(intl("Occupants Within 2m (count)")),
		WITHIN_2M_ID			(intl("Occupants Within 2m IDs")),

		WITHIN_3M				(intl("Occupants Within 3m (count)")),
		WITHIN_3M_ID			(intl("Occupants Within 3m IDs")),
		;

		public final ColHeaderString val;
		private Header(ColHeaderString val) { this.val = val; }

		@Override public String toString() { return val.toString(); }
		@Override public ColHeaderString get() { return val; }
	}


	/**
	 * Clearance radius used both for the obstruction test and for the path search when measuring
	 * social distance.
	 */
	public static final double SD_COLLISION_RADIUS = 0.1;
	private final KB d_kb;
	private final double d_detectionRadius;

	private final SerializedOutputStream d_strmOut;

	private final CSVWriter d_out;

	public SocialDistanceTransientWriter(KB kb, double detectionRadius) {
		d_kb = kb;
		d_detectionRadius = detectionRadius;
		d_strmOut = new SerializedOutputStream(kb.getParams().out_sd_transient);
		d_out = new CSVWriter();
	}


	public void open(Param params) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_strmOut));
	}

	@Override
	public void close() throws IOException {
		d_out.close();
	}

	public void writeHeader() {
		//write the column headers
		for (Header header : Header.values()) {
			d_out.add(header.get());
		}
		d_out.nextRow();
		d_out.flush();
	}


	/*
	 * Calculate a delimited string of the agents and the number of said agents within maxDistance of root
	 */
	private Pair<Integer, String> filterToDist(OccAgent root, List<OccAgent> agents, double maxDistance) {
		// Counts use straight-line distance between positions, not social distance, and the
		// threshold is inclusive; neighbours at 0.8, 1.5 and 2.9 m with IDs 4, 7 and 9 give (1,
		// "4") for 1 m and (3, "4 7 9") for 3 m, with no leading or trailing space.
		StringBuilder sb = new StringBuilder();
		Point3d rootPos = root.getPos();
		int n = 0;
		for (OccAgent nearAgent : agents) {
			double distance = rootPos.distance(nearAgent.getPos());
			if (distance <= maxDistance) {
				n++;
				if (n > 1) { sb.append(" "); }
				sb.append(nearAgent.getId());
			}
		}

		return new Pair<Integer, String>(n, sb.toString());
	}

	/**
	 * Returns the straight-line distance when the mesh reports the direct segment between the two
	 * locations unobstructed at SD_COLLISION_RADIUS clearance; otherwise returns the length of a
	 * path search from a's location to b's, bounded by abortDist. Callers discard non-finite
	 * results and treat them as no reachable contact.
	 */
	public static double getSocialDistance(Mesh m, OccAgent a, OccAgent b, double abortDist) {
		boolean blocked = m.isPathObstructed(a.getLoc(), b.getLoc(), SD_COLLISION_RADIUS, EdgeFilters.acceptAll());
		if (!blocked) {
			return a.getPos().distance(b.getPos());	//euclidean distance if no obstruction
		}
		//get path distance if there is an obstruction
		PathGen.IPathGoal pathGoal = new PathGen.PointGoal(b.getLoc());							
		PathGen.IPathResult searchResult = PathGen.getPath(
				m, a.getLoc().tri, null, null, a.getLoc().p, pathGoal, SD_COLLISION_RADIUS, abortDist, Predicates.alwaysTrue(), null  
		);		
		return searchResult.getLength();
	}

	public void writeFrame(double t) {
		// Besides skipping empty frames, this guard is needed because maxIdAgent.get() below would
		// fail when there are no agents.
		if (d_kb.getActiveAgents().isEmpty()) {
			return;
		}

		Mesh m = d_kb.getMesh();

		//per-agent results are indexed by agent ID
		Optional<OccAgent> maxIdAgent = d_kb.getActiveAgents().stream()
		.max(Comparator.comparingInt(agent -> agent.getId()));

		// Both lists are pre-filled with nulls up to the largest active ID, so the parallel pass
		// can set each agent's slot by ID without resizing; active IDs 3, 5 and 12 give lists of
		// size 13 with only slots 3, 5 and 12 used.
		List<List<OccAgent>> nearOccsData = new ArrayList<List<OccAgent>>(Collections.nCopies(maxIdAgent.get().getId() + 1, null));
		List<Optional<OccAgent>> nearestOccData = new ArrayList<Optional<OccAgent>>(Collections.nCopies(maxIdAgent.get().getId() + 1, null));
		// Shared pair cache: whichever agent reaches a pair first computes its distance and the
		// partner reuses it, and the write pass reads the closest distance from it again.
		ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distMap = new ConcurrentHashMap<>(
				d_kb.getActiveAgents().size(), 0.75f, Runtime.getRuntime().availableProcessors()
				);
		d_kb.getActiveAgents().parallelStream()
		.forEach(agent -> {
			List<OccAgent> nearOccs = d_kb.findOccs((ITest) new BoundingSphere(agent.getPos(), d_detectionRadius),
					OccLocator.exclude(agent, Filters.acceptAll()), true);
			nearOccsData.set(agent.getId(), nearOccs);

			for (OccAgent nearOcc : nearOccs) {
				distMap.computeIfAbsent(
					new UnorderedPair<OccAgent, OccAgent>(agent, nearOcc),
					key -> getSocialDistance(m, agent, nearOcc, d_detectionRadius)
				);
			}

			// find closest agent
			Optional<OccAgent> nearestOcc = nearOccs.stream()
					.filter(nearOcc -> Double.isFinite(distMap.get(new UnorderedPair<OccAgent, OccAgent>(agent, nearOcc))))
					.min(Comparator.comparingDouble(nearOcc -> distMap.get(new UnorderedPair<OccAgent, OccAgent>(agent, nearOcc))));
			// Neighbours with non-finite distance are left out before taking the minimum, so an
			// agent whose neighbours are all unreachable stores an empty Optional and gets three
			// empty cells.
			nearestOccData.set(agent.getId(), nearestOcc);
		});


		// Rows are written sequentially, in the active-agent collection's order rather than sorted
		// by ID, so the CSV writer is used from one thread only.
		d_kb.getActiveAgents().stream()
		.forEach(agent -> {
			//create a row for each occupant
			d_out.add(t, 2);
			d_out.add(agent.getId());
			d_out.add(agent.getName());

			//group info, if available
			if (agent.getOcc().occupantGroup != null) {
				d_out.add(agent.getOcc().occupantGroup.getID());
			}
			else {
				d_out.addEmpty();
			}

			Optional<OccAgent> nearestOcc = nearestOccData.get(agent.getId());
			if (nearestOcc.isPresent()) {
				d_out.add(nearestOcc.get().getId());
				d_out.add(nearestOcc.get().getName());
				d_out.add(distMap.get(new UnorderedPair<OccAgent, OccAgent>(agent, nearestOcc.get())), 2);
			}
			else {
				d_out.addEmpty(); d_out.addEmpty(); d_out.addEmpty();
			}
			
			// The 1, 2 and 3 m counts see only neighbours found within the detection radius, so
			// with a radius below 3 m the wider bands are capped at that radius; they also include
			// neighbours left out of the closest column as unreachable.
			List<OccAgent> nearOccs = nearOccsData.get(agent.getId());
			Pair<Integer, String> m1 = filterToDist(agent, nearOccs, 1);
			d_out.add(m1.v1);	//number within 1m
			d_out.add(m1.v2);	//id within 1m

			Pair<Integer, String> m2 = filterToDist(agent, nearOccs, 2);
			d_out.add(m2.v1);	//number within 2m
			d_out.add(m2.v2);	//id within 2m

			Pair<Integer, String> m3 = filterToDist(agent, nearOccs, 3);
			d_out.add(m3.v1);	//number within 3m
			d_out.add(m3.v2);	//id within 3m

			d_out.nextRow();

		});
		d_out.flush();
	}
}
