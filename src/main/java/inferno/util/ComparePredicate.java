package inferno.util;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Tests a value against a fixed right-hand value: value (op) rval.
 */
public class ComparePredicate<T extends Comparable<? super R>, R> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * EQUAL follows compareTo, not equals.
	 */
	public static enum Type { LESS, LEQUAL, GREATER, GEQUAL, EQUAL }

	public final Type type;
	public final R rval;

	public ComparePredicate(Type type, R rval) {
		this.type = type;
		this.rval = rval;
	}

	@Override
	public boolean test(T value) {
		// value must not be null, since compareTo is called on it.
		int comp = value.compareTo(rval);
		switch (type) {
			case LESS: return comp < 0;
			case LEQUAL: return comp <= 0;
			case GREATER: return comp > 0;
			case GEQUAL: return comp >= 0;
			case EQUAL: return comp == 0;
			default: throw new IllegalStateException(type.toString());
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Unlike BigDecimalOp, rvals 2.0 and 2.00 are unequal here, as Objects.equals is used; a
		// null rval is allowed.
		return obj == this || obj instanceof ComparePredicate && ((ComparePredicate<?, ?>) obj).type == type
				&& Objects.equals(((ComparePredicate<?, ?>) obj).rval, rval);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, rval);
	}

	@Override
	public String toString() {
		return type + " " + rval;
	}
}
