package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * An arithmetic step applied to a value: value (op) rval.
 */
public class BigDecimalOp implements UnaryOperator<BigDecimal>, Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Type { ADD, SUBTRACT, MULTIPLY, DIVIDE }

	public final Type type;
	public final BigDecimal rval;

	/**
	 * rval must not be null, since equals and hashCode call methods on it.
	 */
	public BigDecimalOp(Type type, BigDecimal rval) {
		this.type = type;
		this.rval = rval;
	}

	/** Division is rounded to 34 digits (DECIMAL128). */
	@Override
	public BigDecimal apply(BigDecimal value) {
		switch (type) {
			case ADD: return value.add(rval);
			case SUBTRACT: return value.subtract(rval);
			case MULTIPLY: return value.multiply(rval);
			// A zero rval throws ArithmeticException; a non-ending quotient such as 1/3 is rounded
			// instead of throwing.
			case DIVIDE: return value.divide(rval, MathContext.DECIMAL128);
			default: throw new IllegalStateException(type.toString());
		}
	}

	@Override
	public boolean equals(Object obj) {
		// compareTo makes rvals 2.0 and 2.00 equal, although BigDecimal.equals does not.
		return obj == this || obj instanceof BigDecimalOp && ((BigDecimalOp) obj).type == type
				&& ((BigDecimalOp) obj).rval.compareTo(rval) == 0;
	}

	@Override
	public int hashCode() {
		// Stripping zeros gives 2.0 and 2.00 the same hash, matching equals.
		return Objects.hash(type, rval.stripTrailingZeros());
	}

	@Override
	public String toString() {
		return type + " " + rval;
	}
}
