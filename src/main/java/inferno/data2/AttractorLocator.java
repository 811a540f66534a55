/*
 * Keeps attractors in a spatial R-tree, each stored under a box made of its own bounds padded by
 * how far its creator could move over twenty time steps. update runs at most once per distinct
 * time value: it gathers every stored attractor, picks out those whose current bounds have left
 * their stored box, and then either re-inserts just those or clears and rebuilds the whole tree
 * when more than the crossover share need it.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;

public class AttractorLocator extends RTree<AttractorSim> implements Serializable {
	private static final long serialVersionUID = -4341995655197193408L;

	/**
	 * Multiplies the per-step travel distance, so a creator moving at speed 1.5 with dt 0.1 pads
	 * each side of the box by 1.5 * 0.1 * 20 = 3.
	 */
	private static final double NUM_PREDICT_TIMESTEPS = 20; //TODO don't hardcode
	
	private final double d_crossoverFactor = 0.63;
	private double d_lastUpdateTime = -Double.MAX_VALUE;
	
	
	public AttractorLocator() { }
	
	public void insert(AttractorSim attractor, double dt) {
		insert(getFuzzyBounds(attractor, dt), attractor);
	}
	
	public void update(double t, double dt) {
		if(t == d_lastUpdateTime) {
			return;
		}
		else {
			d_lastUpdateTime = t;
		}
		
		List<AttractorSim> allAttractors = new ArrayList<>();
		getAll((attr, ctmt) -> {
			allAttractors.add(attr);
		});
		
		// With 10 attractors the crossover is (int)(10 * 0.63) = 6, so a seventh attractor needing
		// update makes a full rebuild cheaper than piecemeal removes.
		int crossover = (int) (allAttractors.size() * d_crossoverFactor);
		Collection<AttractorSim> updateAttractors = getUpdateAttractors(allAttractors, crossover);

		if(updateAttractors.size() > crossover) {
			// rebuild the whole tree
			clear();
			for(AttractorSim attractor : allAttractors) {
				insert(attractor, dt);
			}
		}
		else {
			for(final AttractorSim attractor : updateAttractors) {
				remove(attractor);
				insert(attractor, dt);
			}
		}
	}
	
	private Collection<AttractorSim> getUpdateAttractors(Collection<AttractorSim> toUpdate, int maxSize) {
		// With an empty tree the input collection is returned unfiltered, since there are no
		// stored boxes to compare against.
		if(isEmpty()) {
			return toUpdate;
		}
		else {
			List<AttractorSim> updateObjs = new ArrayList<>(toUpdate.size());
			for(final AttractorSim attractor : toUpdate) {
				if(!needsUpdate(attractor)) {
					continue;
				}
				
				// stop early once past the crossover count
				updateObjs.add(attractor);
				// Collecting stops at maxSize + 1 entries, which is already enough for update to
				// choose a full rebuild.
				if(updateObjs.size() > maxSize) {
					break;
				}
			}
			
			return updateObjs;
		}
	}
	
	private boolean needsUpdate(AttractorSim attractor) {
		AABox oldBounds = (AABox) getBounds(attractor);
		if(oldBounds == null) {
			return true;
		}
		AABox trueBounds = attractor.getBounds();
		// Anything short of full containment of the true, unpadded bounds means the stored padded
		// box is stale.
		return oldBounds.test(trueBounds) != Containment.INSIDE;
	}
	
	public static AABox getFuzzyBounds(AttractorSim attractor, double dt) {
		AABox bounds = attractor.getBounds();
		// An attractor without a creator gets zero velocity, so its stored box is just its plain
		// bounds.
		Vector3d vel = attractor.creator != null ? attractor.creator.getVel() : new Vector3d();
		double predictDist = vel.length() * dt * NUM_PREDICT_TIMESTEPS;
		
		bounds.set(
				bounds.getMinX() - predictDist, bounds.getMinY() - predictDist, bounds.getMinZ() - predictDist,
				bounds.getMaxX() + predictDist, bounds.getMaxY() + predictDist, bounds.getMaxZ() + predictDist);
		return bounds;
	}

}
