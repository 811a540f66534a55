package merlin.data;

import java.io.Serializable;

/** A single opacity value, 0 (clear) to 1 (opaque). */
public class Opacity implements IOpacity, Serializable {
	/**
	 * Exact float comparison, and toString rounds to a whole percent: 0.256 prints as 26%.
	 */
	private static final long serialVersionUID = 1L;

	private final float d_value;

	public Opacity(float value) {
		d_value = value;
	}

	@Override
	public float getValue() {
		return d_value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Opacity && ((Opacity) obj).d_value == d_value;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(d_value);
	}

	@Override
	public String toString() {
		return Math.round(d_value * 100) + "%";
	}
}
