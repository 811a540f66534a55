package merlin.legacy.v0100.data.material;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.material.Material;

/**
 * Reads the material list that models of versions 0.27 to 0.100 store after the model, and gives
 * it as the current material database.
 */
public final class MaterialDB {

	private MaterialDB() {
	}

	/**
	 * Accepts a current database, which is returned as is; a Composite, whose Material members are
	 * flattened; or a plain Collection. Anything else gives an empty database. Entries that are
	 * not Material are skipped.
	 */
	public static merlin.data.material.MaterialDB readObject(ObjectInputStream in) throws IOException {
		Object stored;
		try {
			stored = in.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as an IOException, the one error type this method
			// declares.
			throw new IOException(e);
		}
		if (stored instanceof merlin.data.material.MaterialDB)
			return (merlin.data.material.MaterialDB) stored;
		merlin.data.material.MaterialDB db = new merlin.data.material.MaterialDB(null);
		Collection<?> mats = stored instanceof Composite ? ((Composite<?>) stored).flatten(Material.class)
				: stored instanceof Collection ? (Collection<?>) stored : java.util.Collections.emptyList();
		for (Object m : mats)
			if (m instanceof Material)
				db.add((Material) m);
		return db;
	}
}
