package merlin.data.material;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Materials met while importing: a material equal to one already known (of the model or added
 * before) is replaced by that one, so an import does not create duplicates.
 */
public class MaterialCache {

	/**
	 * Keyed by makeImagesHashable(), so materials with equal keys share one entry.
	 */
	private final Map<HashMaterial, Material> d_known = new HashMap<>();
	private final List<Material> d_added = new ArrayList<>();

	/** @param availableMats the materials that may be reused */
	public MaterialCache(Collection<Material> availableMats) {
		// putIfAbsent keeps the first of equal available materials. Available materials are never
		// counted as added.
		for (Material mat : availableMats)
			d_known.putIfAbsent(mat.makeImagesHashable(), mat);
	}

	/**
	 * @return the known material equal to <code>mat</code>, or <code>mat</code> itself (then counted
	 *         as added) when there is none
	 */
	public synchronized Material add(Material mat) {
		HashMaterial key = mat.makeImagesHashable();
		Material known = d_known.get(key);
		if (known != null)
			return known;
		// Later equal materials now resolve to this one.
		d_known.put(key, mat);
		d_added.add(mat);
		return mat;
	}

	/** The materials that were new to the cache, in the order they were added. */
	public synchronized List<Material> getAddedMaterials() {
		// Returns a copy, so callers can read it while other threads keep adding.
		return new ArrayList<>(d_added);
	}
}
