package merlin.actions.importgeom;

import java.util.Collection;
import java.util.Set;

import merlin.data.ImportedGeom;
import merlin.data.material.Material;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * Helpers shared by the importers.
 */
public class ImportUtil {

	private ImportUtil() {
	}

	/** Adds to usedMats every material that the primitives of geoms are drawn with. */
	public static void getUsedMaterials(Collection<? extends ImportedGeom> geoms, Set<Material> usedMats) {
		for (ImportedGeom ig : geoms) {
			IPropsSrc props = ig.getDisplayProps();
			// Geometry without display props or without a geometry adds no material.
			if (props == null || ig.getGeom() == null)
				continue;
			int numPrims = ig.getGeom().getNumPrims(7);
			for (int ix = 0; ix < numPrims;) {
				IPrimProps pp = props.get(ix);
				IMaterial mat = pp == null ? null : pp.getMaterial();
				if (mat instanceof Material)
					usedMats.add((Material) mat);
				// Steps over each run of primitives sharing the same props, so each run's material
				// is looked at once. Math.max(1, ...) keeps the loop moving when the count is 0.
				ix += Math.max(1, props.getUniformCount(ix, numPrims - ix));
			}
		}
	}
}
