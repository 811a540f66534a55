package common.io.pfr;

import thunderheadeng.util.TypedProp;

/**
 * The keys of a results file (.pfr): a properties file that names the other result files,
 * with paths relative to the results file.
 */
public final class PFRFile {

	private PFRFile() {}

	/** Versions of the results file. */
	public static enum Version {
		/** Written in the platform charset. */
		V00,
		/** Written in UTF-8. */
		V01;

		/**
		 * The last declared constant is the current version, so new versions must be added at the
		 * end.
		 */
		public static Version curr() {
			return values()[values().length - 1];
		}
	}

	/**
	 * A file without this key reads as V00, in the platform charset.
	 */
	public static final TypedProp<Integer> VERSION = new TypedProp<>("version", Version.V00.ordinal());
	/** The occupant animation file (.pfd). */
	public static final TypedProp<String> OCC_ANIM_PROP = new TypedProp<>("occupants", "");
	/** The geometry animation file (.pfg). */
	public static final TypedProp<String> GEOM_ANIM_PROP = new TypedProp<>("geometry.animation", "");
	/** The simulator input file, which holds the navigation mesh. */
	public static final TypedProp<String> MESH_PROP = new TypedProp<>("mesh", "");
	/** The imported geometry file, if any. */
	public static final TypedProp<String> IMPORT_GEOM_PROP = new TypedProp<>("geometry", "");
	/** The saved views file, if any. */
	public static final TypedProp<String> VIEWS_PROP = new TypedProp<>("views", "");
}
