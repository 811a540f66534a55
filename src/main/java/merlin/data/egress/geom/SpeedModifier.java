package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/**
 * How the speed of occupants is changed on a room, stair, ramp or obstacle, possibly over time: a
 * factor on their speed, a speed limit, or a constant speed of the floor itself (escalators and
 * moving walkways).
 */
public class SpeedModifier implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The types a component allows; components that allow every type give none. */
	public static final IPropertySet.Prop<Predicate<Type>> PROP_TYPE_FILTER = new IPropertySet.Prop<>(
			"SpeedModifier.PROP_TYPE_FILTER", null);

	/** A special value of a type that is shown as text, with a note on what it means. */
	public static class ValueAlias {
		public final UnitDouble value;
		public final String alias;
		public final String description;

		public ValueAlias(UnitDouble value, String alias, String description) {
			this.value = value;
			this.alias = alias;
			this.description = description;
		}
	}

	/**
	 * Each type holds its display text, the simulator's type, the unit of its values, a default
	 * value and the special values shown as text.
	 */
	public enum Type {
		CONSTANT(Intl.intl("Constant Speed"), Intl.intl("Occupants move at this speed (escalators, moving walkways)."),
				inferno.data2.SpeedModifier.Type.CONSTANT, UnitSystem.SPEED, 0.5),
		FACTOR(Intl.intl("Speed Factor"), Intl.intl("Occupant speeds are multiplied by this factor."),
				inferno.data2.SpeedModifier.Type.FACTOR, UnitSystem.UNITLESS, 1.0,
				new ValueAlias(SIUS.newud(0.0, UnitSystem.UNITLESS), Intl.intl("Blocked"),
						Intl.intl("A factor of 0 blocks movement."))),
		LIMIT(Intl.intl("Speed Limit"), Intl.intl("Occupants move no faster than this speed."),
				inferno.data2.SpeedModifier.Type.LIMIT, UnitSystem.SPEED, 1.19,
				new ValueAlias(SIUS.newud(0.0, UnitSystem.SPEED), Intl.intl("Blocked"),
						Intl.intl("A limit of 0 blocks movement.")));

		public final String name;
		/** A one-line description of the type. */
		public final String shortDesc;
		/** The simulator's type. */
		public final inferno.data2.SpeedModifier.Type itype;
		/** The unit type of the values. */
		public final int valueUnitType;
		public final ValueAlias[] valueAliases;
		/**
		 * The default is in the SI unit of valueUnitType. newValForType wraps it as a constant
		 * variant.
		 */
		private final double d_defaultVal;

		private Type(String name, String shortDesc, inferno.data2.SpeedModifier.Type itype, int valueUnitType,
				double defaultVal, ValueAlias... valueAliases) {
			this.name = name;
			this.shortDesc = shortDesc;
			this.itype = itype;
			this.valueUnitType = valueUnitType;
			this.d_defaultVal = defaultVal;
			// This is the varargs array, so CONSTANT, which passes no aliases, gets an empty array
			// rather than null.
			this.valueAliases = valueAliases;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Leaves speeds unchanged (a factor of 1). */
	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, newValForType(Type.FACTOR));
	/** The modifier of a new component. */
	public static final SpeedModifier DEFAULT = IDENTITY;

	public final Type type;
	/**
	 * The value may change over time. equals and hashCode compare the whole variant, not only its
	 * initial value.
	 */
	public final IVariant<UnitDouble> value;

	/**
	 * type must not be null, because hashCode and isBlocking dereference it.
	 */
	public SpeedModifier(Type type, IVariant<UnitDouble> value) {
		this.type = type;
		this.value = value;
	}

	/** The value a modifier gets when its type is chosen. */
	public static IVariant<UnitDouble> newValForType(Type type) {
		return new ConstVariant<>(SIUS.newud(type.d_defaultVal, type.valueUnitType));
	}

	/** True for a floor that moves occupants itself. */
	public boolean isMovingWalkway() {
		return type == Type.CONSTANT;
	}

	/** True when the value stops movement (at or below the simulator's cutoffs). */
	public boolean isBlocking(UnitDouble val) {
		// The value is converted to the SI unit of the type before it is compared with the
		// simulator's cutoffs.
		double v = val.getValue(SIUS.unit(type.valueUnitType));
		switch (type) {
		case FACTOR:
			return v <= inferno.data2.SpeedModifier.CUTOFF_FACTOR;
		case LIMIT:
			return v <= inferno.data2.SpeedModifier.CUTOFF_LIMIT;
		// A constant speed never counts as blocking, whatever its value.
		default:
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof SpeedModifier && ((SpeedModifier) obj).type == type
				&& Objects.equals(((SpeedModifier) obj).value, value);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal modifiers hash alike.
		return type.hashCode() * 31 + Objects.hashCode(value);
	}

	@Override
	public String toString() {
		// Shows only the initial value. Later changes are not listed.
		return type.name + ": " + value.getInitialValue();
	}
}
