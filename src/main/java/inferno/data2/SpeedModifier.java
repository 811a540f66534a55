/*
 * Describes how terrain alters an occupant's speed in one of three ways: a constant terrain speed,
 * a factor on the occupant's own speed, or an upper limit on it. Each query switches on the type,
 * so the value is a speed in m/s for CONSTANT and LIMIT and a ratio for FACTOR. compareTo orders
 * first by type and then by value, which lets a caller pick one modifier out of several. A
 * distance scaling factor is fixed once in the constructor.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import thunderheadeng.util.theUtil;

public class SpeedModifier implements Serializable, Comparable<SpeedModifier>
{
        static final long serialVersionUID = 1L;

    /**
     * Limit speed at or below which the modifier is treated as blocking.
     */
    public static final double CUTOFF_LIMIT = 0.011899999999999999;

    /**
     * Factor at or below which the modifier is treated as blocking.
     */
    public static final double CUTOFF_FACTOR = 0.01d;

    public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1.0);

    /**
     * isLimiting is true for FACTOR and LIMIT and false for CONSTANT; format turns the value into
     * the display text used by toString.
     */
    public static enum Type
    {
        CONSTANT(false, (value) -> String.format("Constant=%g m/s", value)),
        FACTOR(true, (value) -> String.format("Factor=%g", value)),
        LIMIT(true, (value) -> String.format("Limit=%g m/s", value));

        public final boolean isLimiting;
        public final DoubleFunction<String> format;

        @SuppressWarnings("cast")
        private Type(boolean isLimiting, DoubleFunction<String> format)
        {
            this.isLimiting = isLimiting;
            this.format = format;
        }
    }

    public final Type type;
    public final double value;
    private final double d_distFactor;

    public SpeedModifier(Type type, double value)
    {
        this.type = type;
        this.value = value;

        /**
         * Distance scaling factor derived from the modifier.
         */
        @SuppressWarnings("cast")
        DoubleSupplier calcDistFactorHack=() ->
            {
                switch(type)
                {
                    case CONSTANT:  return 1d;
                    // The value is floored at CUTOFF_FACTOR, so a zero factor gives 1/0.01 = 100
                    // instead of infinity; a factor of 0.5 gives 2.
                    case FACTOR:    return 1d / Math.max(value, CUTOFF_FACTOR);
                    // The limit is clamped to lie between CUTOFF_LIMIT and 1.19, so any limit at
                    // or above 1.19 gives 1 and a limit of 0.595 gives 2.
                    case LIMIT:     return 1.19 / Math.min(1.19, Math.max(value, CUTOFF_LIMIT)); //For the unusual case that it's actually set below the cutoff
                    default:        assert(false); return 1d;
                }
            };

        // Evaluated once here, so getDistanceFactorHACK returns the stored value.
        d_distFactor = calcDistFactorHack.getAsDouble();
    }

    @Override
    public int hashCode() { return 0x523f33fa ^ type.hashCode() + theUtil.hashCode(value); }

    @Override
    public boolean equals(Object obj)
    {
        return (obj == this)
            || ((obj instanceof SpeedModifier)
            && (((SpeedModifier)obj).type == type)
            && (((SpeedModifier)obj).value == value));
    }

    /**
     * A CONSTANT of 0.5 with an occupant speed of 1.2 gives 1.7 when walking on the moving terrain
     * and 0.5 when not; FACTOR and LIMIT add no terrain speed.
     */
    public double getAbsoluteSpeed(final double occSpeed, final boolean walkOnMovingTerrain)
    {
        //Speed relative to the terrain plus the terrain's own speed.
        return getRelativeSpeed(occSpeed, walkOnMovingTerrain) + getTerrainSpeed();
    }

    public double getRelativeSpeed(final double occSpeed, final boolean walkOnMovingTerrain)
    {
        //The result of the returned value is relative to the occupant's speed.
        switch(type)
        {
            // A non-zero CONSTANT with walking off means the occupant is only carried, so its own
            // contribution is zero.
            case CONSTANT:  return (walkOnMovingTerrain || value == 0d) ? occSpeed : 0d;
            case FACTOR:    return value * occSpeed;
            case LIMIT:     return Math.min(occSpeed, value);
            default:        assert(false); return occSpeed;
        }
    }

    public double getSpeedFactor(final boolean walkOnMovingTerrain)
    {
        //The result of the returned value is relative to the occupant's speed.
        switch(type)
        {
            case CONSTANT:  return (walkOnMovingTerrain || value == 0d) ? 1d : 0d;
            case FACTOR:    return value;
            case LIMIT:     return 1d;
            default:        assert(false); return 1d;
        }
    }

    public double getMaxSpeed()             //No inputs.  It's the max speed, period.
    {
        switch(type)
        {
            // CONSTANT falls through to FACTOR, so neither one caps speed.
            case CONSTANT:
            case FACTOR:    return Double.POSITIVE_INFINITY;
            case LIMIT:     return value;
            default:        assert(false); return Double.POSITIVE_INFINITY;
        }
    }

    public double getTerrainSpeed()
    {
        switch(type)
        {
            case CONSTANT:  return value;
            case FACTOR:
            case LIMIT:     return 0d;
            default:        assert(false); return 0d;
        }
    }

    /**
     * The flag is not consulted; the result is only the negation of isBlocking.
     */
    public boolean allowsMovement(final boolean walkOnMovingTerrain)
    {
        return !this.isBlocking();
    }

    public boolean isBlocking()
    {
        switch(type)
        {
            case CONSTANT:  return false;
            // The test is inclusive, so a value equal to the cutoff still blocks.
            case FACTOR:    return (value <= CUTOFF_FACTOR); //Note that CUTOFF_FACTOR is a very small value
            case LIMIT:     return (value <= CUTOFF_LIMIT); //Note that CUTOFF_LIMIT is a very small value
            default:        assert(false); return false;
        }
    }

    public boolean isImpeding()
    {
        return isImpeding(Double.POSITIVE_INFINITY);
    }

    /**
     * With the default infinite maxVel every finite LIMIT counts as impeding, while a FACTOR
     * impedes only when it is below 1.
     */
    public boolean isImpeding(double maxVel)
    {
        switch(type)
        {
            case CONSTANT:  return false;
            case FACTOR:    return (value < 1d);
            case LIMIT:     return (value < maxVel);
            default:        assert(false); return false;
        }
    }

    private double getMinVal()
    {
        switch(type)
        {
            case CONSTANT:  return 0d;
            case FACTOR:    return CUTOFF_FACTOR;
            case LIMIT:     return CUTOFF_LIMIT;
            default:        assert(false); return 0d;
        }
    }

    /**
     * Raises a value below the type's minimum to that minimum, so FACTOR 0.002 becomes 0.01;
     * because isBlocking uses <=, the clamped modifier still blocks. Values at or above the
     * minimum return this instance.
     */
    public SpeedModifier clampToCutoff()
    {
        final double minVal = getMinVal();
        return (value < minVal) ? new SpeedModifier(type, minVal) : this;
    }

    @Override
    public int compareTo(SpeedModifier o)
    {
        // Types compare in declaration order, CONSTANT before FACTOR before LIMIT, so any CONSTANT
        // sorts below any FACTOR whatever the values.
        int result = type.compareTo(o.type);
        if (result != 0)
            return result;

        switch(type)
        {
            case CONSTANT:
            case FACTOR:
            case LIMIT:     return Double.compare(value, o.value);
            default:        assert(false); return -1;
        }
    }

    public double getDistanceFactorHACK()
    {
        return d_distFactor;
    }

    @Override
    public String toString()
    {
        return type.format.apply(value);
    }
}
