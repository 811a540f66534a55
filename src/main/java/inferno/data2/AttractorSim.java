/*
 * Models a place that draws occupants, holding its location, influence radius, current influence,
 * influence curve and the rules for which occupants can notice it. A root is built from a Props
 * bundle; createInstance copies an attractor's settings into a new INSTANCE tied to a creating
 * agent, a creation time and the attractor it was made from. An occupant's chance of being drawn
 * is the current influence times its susceptibility, and is zero when the occupant filter rejects
 * it. isVisible decides noticing by one of four awareness rules, and compareCreateOrder gives
 * instances a stable order by creator, root id and creation time.
 */
package inferno.data2;

import inferno.data2.ai.IEventTime;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class AttractorSim implements Serializable, IAnimSrc {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Zero until setId is called; getRootId reads this field through rootAttractor.
	 */
	private int d_id;
	private long d_resultsId;
	/**
	 * Refers to the attractor this one was instanced from, or to itself for a root, so getRootId
	 * never needs a null check.
	 */
	public final AttractorSim rootAttractor;
	
	/**
	 * PLACED and TEMPLATE are roots; INSTANCE marks copies made by createInstance.
	 */
	public final PlaceType type;
	public final OccAgent creator;
	/**
	 * Read only by compareCreateOrder, as its final tie-breaker; roots built by the public
	 * constructor have 0.
	 */
	private final double creationTime;
	public final boolean trackCreator;
	public final int rank;
	public final String name;
	
	private TriPoint d_location;
	public final double influenceRadius;
	public BehaviorSim behavior;
	public final Awareness awareness;
	public final int minAwarenessCount;
	public final double minAwarenessTime;
	public final Set<ANode> rooms;
	public final IEventTime reactTime;
	public final boolean forceConsiderationIfOccBecomesUnaware;
	public final boolean requiresCompletion;
	
	/**
	 * The constructor asserts this list is not empty; createInstance seeds each new instance's
	 * influence from the second value of its first entry.
	 */
	private final List<Pair<Double, Double>> d_influenceCurve;
	public final InfluenceFrom influenceFrom;
	
	/**
	 * Current influence of this place, starting at the initial influence value.
	 */
	private double d_influence;
	
	/**
	 * When true, getProbabilityOfInfluence passes 1 as the susceptibility override instead of NaN.
	 */
	public final boolean ignoreOccSuscp;
	
	public final Predicate<? super Occupant> occFilter;
	
	/**
	 * Each type carries two flags: PLACED is both root and placed, TEMPLATE is root only, and
	 * INSTANCE is placed only.
	 */
	public static enum PlaceType {
		PLACED(true, true),
		TEMPLATE(true, false),
		INSTANCE(false, true);
		
		public final boolean isRoot, isPlaced;
		
		PlaceType(boolean isRoot, boolean isPlaced) {
			this.isRoot = isRoot;
			this.isPlaced = isPlaced;
		}
	}
	
	/**
	 * Selects the test isVisible applies: range plus an unobstructed mesh path, membership in a
	 * room set, sharing the attractor's own room, or always visible.
	 */
	public static enum Awareness {
		LINE_OF_SIGHT,
		ROOM_ONLY,
		ROOMS,
		GLOBAL;
	}
	
	public static enum InfluenceFrom {
		ATTRACTOR_CREATION,
		SIMULATION_START;
	}
	
	/**
	 * Bundles every setting the constructor copies; initInfluence seeds the current influence
	 * while influence is kept as the curve, and createInstance builds a fresh bundle from an
	 * existing attractor.
	 */
	public static class Props {
		public final long resultsId;
		public final String name;
		public final PlaceType type;
		public final int rank;
		public final BehaviorSim behavior;
		public final boolean requiresCompletion;
		public final Awareness awareness;
		public final int minAwarenessCount;
		public final double minAwarenessTime;
		public final boolean forceConsiderationIfOccBecomesUnaware;
		public final double influenceRadius;
		public final double initInfluence;
		public final List<Pair<Double, Double>> influence;
		public final InfluenceFrom influenceFrom;
		public final boolean ignoreOccSusc;
		public final Set<ANode> rooms;
		public final IEventTime reactTime;
		public final Predicate<? super Occupant> occFilter;
		
		public Props(
				long resultsId,
				String name,
				PlaceType type,
				int rank,
				BehaviorSim behavior, 
				boolean requiresCompletion,
				Awareness awareness, 
				int minAwarenessCount,
				double minAwarenessTime, 
				boolean forceConsiderationIfOccBecomesUnaware,
				double influenceRadius,
				double initInfluence,
				List<Pair<Double, Double>> influence,
				InfluenceFrom influenceFrom,
				boolean ignoreOccSusc,
				Set<ANode> rooms,
				IEventTime reactTime,
				Predicate<? super Occupant> occFilter
		) {
			this.resultsId = resultsId;
			this.name = name;
			this.type = type;
			this.rank = rank;
			this.behavior = behavior;
			this.requiresCompletion = requiresCompletion;
			this.awareness = awareness;
			this.minAwarenessCount = minAwarenessCount;
			this.minAwarenessTime = minAwarenessTime;
			this.forceConsiderationIfOccBecomesUnaware = forceConsiderationIfOccBecomesUnaware;
			this.influenceRadius = influenceRadius;
			this.initInfluence = initInfluence;
			this.influence = influence;
			this.influenceFrom = influenceFrom;
			this.ignoreOccSusc = ignoreOccSusc;
			this.rooms = rooms;
			this.reactTime = reactTime;
			this.occFilter = occFilter;
		}
	}
	
	/**
	 * Builds a root: rootAttractor becomes this, with no creator, creation time 0 and no creator
	 * tracking.
	 */
	public AttractorSim(Props props, TriPoint location) {
		this(null, null, 0, false, location, props);
	}
	
	/**
	 * Creates an AttractorSim, optionally as an instance of another AttractorSim
	 * @param rootAttractor the attractor that is being instanced, or null if this is a root
	 * @param creator the occ actually creating the attractor
	 * @param location location the new attractor was instanced at
	 */
	private AttractorSim(AttractorSim rootAttractor, OccAgent creator, double creationTime, boolean trackCreator, TriPoint location, Props props) {
		// Tracking a creator requires one to exist; the next asserts also demand a non-empty
		// influence curve and input file info for the occupant filter.
		assert (trackCreator && creator != null) || !trackCreator;
		assert !props.influence.isEmpty();
		assert IOccFilter.InputFileInfo.get(props.occFilter).isPresent();
		this.rootAttractor = rootAttractor == null ? this : rootAttractor;
		this.creator = creator;
		this.creationTime = creationTime;
		this.trackCreator = trackCreator;
		this.d_resultsId = props.resultsId;
		this.name = props.name;
		this.type = props.type;
		this.rank = props.rank;
		this.d_location = location;
		this.behavior = props.behavior;
		this.awareness = props.awareness;
		this.minAwarenessCount = props.minAwarenessCount;
		this.minAwarenessTime = props.minAwarenessTime;
		this.forceConsiderationIfOccBecomesUnaware = props.forceConsiderationIfOccBecomesUnaware;
		this.influenceRadius = props.influenceRadius;
		this.rooms = props.rooms;
		this.reactTime = props.reactTime;
		this.requiresCompletion = props.requiresCompletion;
		this.d_influence = props.initInfluence;
		this.d_influenceCurve = props.influence;
		this.ignoreOccSuscp = props.ignoreOccSusc;
		this.influenceFrom = props.influenceFrom;
		this.occFilter = props.occFilter;
	}
	
	public AABox getBounds() {
		// Turns a sphere of influenceRadius around the location point into an axis-aligned box;
		// AttractorLocator pads this box further for its tree.
		return new BoundingSphere(d_location.p, influenceRadius).toAABox();
	}
	
	public int getId() {
		return d_id;
	}
	
	public void setId(int id) {
		d_id = id;
	}
	
	public long getResultsId() {
		return d_resultsId;
	}

	public void setResultsId(long id) {
		d_resultsId = id;
	}
	
	/**
	 * A root reports its own id here, because its rootAttractor refers to itself.
	 */
	public int getRootId() {
		return rootAttractor.getId();
	}
	
	public TriPoint getLocation() {
		return d_location;
	}
	
	public void setLocation(TriPoint location) {
		d_location = location;
	}
	
	public double getInfluence() {
		return d_influence;
	}
	
	public void setInfluence(double influence) {
		d_influence = influence;
	}

	public List<Pair<Double, Double>> getInfluenceCurve() {
		return d_influenceCurve;
	}
	
	public double getProbabilityOfInfluence(final Occupant occ, final boolean idle) {
		if(!occFilter.test(occ)) {
			return 0;
		}
		
		// NaN is passed as the override when ignoreOccSuscp is false and 1 when true; with
		// influence 0.5 and a returned susceptibility of 0.4 the result is 0.2.
		final double suscOverride = ignoreOccSuscp ? 1 : Double.NaN;
		return d_influence * occ.getAttractorSusceptibility(idle, this, suscOverride);
	}
	
	public boolean isVisible(final KB kb, final Occupant occ) {
		switch(awareness) {
			case LINE_OF_SIGHT:
				// Compares squared distances to avoid a square root, and because && short-circuits
				// the mesh path check only runs for occupants within range.
				return occ.loc.distanceSquared(d_location.p) <= influenceRadius*influenceRadius &&
						!kb.getMesh().isPathObstructed(occ.tri, occ.loc, d_location.tri, d_location.p, 0, Filters.acceptAll());
			case ROOMS:
				return rooms.contains(occ.curNode);
			case ROOM_ONLY:
				// Identity comparison: the occupant must be in the very node that owns the
				// attractor's triangle.
				return occ.curNode == d_location.tri.node;
			case GLOBAL:
				return true;
			default:
				// Reached only by an Awareness constant with no case here; it fails when
				// assertions are enabled and otherwise reports not visible.
				assert false;
				return false;
		}
	}
	
	/**
	 * Creates an instance of a given AttractorSim
	 * @param creator the occ actually creating the attractor
	 * @param initLocation location the new attractor was instanced at
	 */
	public AttractorSim createInstance(OccAgent creator, TriPoint initLocation, boolean trackCreator, double creationTime) {
		// Passes this as rootAttractor and copies every setting except type, which becomes
		// INSTANCE, and starting influence, which comes from the first curve entry's second value
		// rather than this attractor's current influence.
		AttractorSim instance = new AttractorSim(
				this, 
				creator, 
				creationTime, 
				trackCreator, 
				initLocation, 
				new Props(
						d_resultsId, 
						name, 
						PlaceType.INSTANCE, 
						rank, 
						behavior, 
						requiresCompletion, 
						awareness, 
						minAwarenessCount, 
						minAwarenessTime, 
						forceConsiderationIfOccBecomesUnaware, 
						influenceRadius, 
						d_influenceCurve.get(0).v2, 
						d_influenceCurve, 
						influenceFrom, 
						ignoreOccSuscp, 
						rooms, 
						reactTime,
						occFilter
				)
		);
		
		return instance;
	}
	
	public boolean isInstance() {
		return type == PlaceType.INSTANCE;
	}
	
	public boolean isTemplate() {
		return type == PlaceType.TEMPLATE;
	}
	
	public static int compareCreateOrder(AttractorSim a1, AttractorSim a2) {
		// Both attractors need a non-null creator, which the public constructor leaves null; the
		// order is creator id, then root id, then creation time.
		int creatorCompare = Integer.compare(a1.creator.getId(), a2.creator.getId());
		if(creatorCompare != 0) {
			return creatorCompare;
		}
		
		final int idCompare = Integer.compare(a1.getRootId(), a2.getRootId());
		if(idCompare != 0) {
			return idCompare;
		}
		
		// Attractors with the same creator and root are ordered by creation time, earliest first,
		// and equal times compare as 0.
		final int timeCompare = Double.compare(a1.creationTime, a2.creationTime);
		return timeCompare;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
