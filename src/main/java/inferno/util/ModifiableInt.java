package inferno.util;

import java.io.Serializable;

/**
 * An int that can be changed in place, e.g. a count kept in a collection.
 */
public class ModifiableInt implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not synchronized; equals is not overridden, so two instances holding 3 are unequal.
	 */
	public int value;

	public ModifiableInt(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
