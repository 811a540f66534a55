package merlin.util;

/** A set of option flags packed in an int. */
public class BitOptions {

	private final int d_options;

	public BitOptions(int options) {
		d_options = options;
	}

	/** True when any bit of <code>option</code> is set. */
	public boolean get(int option) {
		// With a mask of several bits one set bit is enough: options 0b0100 and option 0b0110 give
		// true.
		return (d_options & option) != 0;
	}

	public int getValue() {
		return d_options;
	}
}
