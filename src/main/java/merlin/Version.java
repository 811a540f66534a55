/*
 * Holds the application name and revision constants joined into FULL_NAME, and detects a 64-bit
 * JVM from system properties, falling back to the VM name.
 */
package merlin;

public class Version {
	/**
	 * Short name used by Merlin.
	 */
	public static final String NAME = "Pathfinder";
	public static final String REVISION = "2024.1.0702";
	public static final String LM_VERSION = "2024.06";
	public static final String FULL_NAME = NAME + " " + REVISION;

	/** True if 64 bit java detected. */
	public static boolean is64Bit() {
		String bits = System.getProperty("sun.arch.data.model", null);
		if (bits == null) {
			return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
		}
		return bits.equals("64");
	}
}
