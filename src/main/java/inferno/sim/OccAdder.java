package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Creates occupants at locations on the mesh; the occupants are added to the simulation together
 * by {@link #finish}.
 */
public class OccAdder {

	private final Mesh d_mesh;
	private final List<Occupant> d_added = new ArrayList<>();

	public OccAdder(Mesh mesh) {
		d_mesh = mesh;
	}

	/**
	 * Creates an occupant with the next free id.
	 *
	 * @return null when the location is not on the mesh
	 */
	public Occupant add(String name, long seed, long orientSeed, OccProfileSim profile, BehaviorSim behavior, Point3d loc, KB kb) {
		// A location off the mesh creates nothing and uses up no id.
		Tri tri = d_mesh.getTri(loc);
		if (tri == null)
			return null;
		int id = kb.generateOccId();
		// The point is copied, so later changes to the caller's point do not move the occupant.
		// The start time is the current simulation time.
		Occupant occ = new Occupant(id, name, seed, orientSeed, profile, behavior, tri, new Point3d(loc), kb.getCurrentSimTime());
		d_added.add(occ);
		return occ;
	}

	/** adds the created occupants to the simulation */
	public void finish(KB kb) {
		for (Occupant occ : d_added)
			kb.addOcc(occ);
		// Cleared so that a second finish does not add the same occupants again.
		d_added.clear();
	}
}
