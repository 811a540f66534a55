package merlin.data.egress.agents;

import java.util.function.Supplier;

import thunderheadeng.units.UnitDouble;

/** A fixed number of occupants. */
public class ConstOccCount implements IOccCount {
	private static final long serialVersionUID = 1L;

	public final int count;

	public ConstOccCount(int count) {
		this.count = count;
	}

	@Override
	public long getNumOccs(Supplier<UnitDouble> area) {
		// The area is never asked for; every space gets the same count.
		return count;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstOccCount && ((ConstOccCount) obj).count == count;
	}

	@Override
	public int hashCode() {
		// Equal counts give equal hashes, matching equals.
		return Integer.hashCode(count);
	}

	@Override
	public String toString() {
		return Integer.toString(count);
	}
}
