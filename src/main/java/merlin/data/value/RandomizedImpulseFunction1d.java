/*
 * Holds a schedule of occupant insertion as intervals, each with a start x, a duration and a rate,
 * plus a Distribution that chooses how occupants are spread within each interval. The piecewise
 * and impulse conversions first drop zero-rate intervals through getNonZeroIntervals and use a
 * zero default. Piecewise conversion reuses ImpulseFunction1d.impulseToPiecewiseFunction, so gaps
 * between intervals fall to zero with short ramps. toInfernoOccSourceFlowrate chooses a flowrate
 * implementation for each distribution and passes the seed to the Poisson and random ones. All of
 * them use seconds and a count per second.
 */
package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.DistributedOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.RandomizedOccSourceFlowrate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A more advanced impulse function with varying randomness in occupant flowrate
 */
public class RandomizedImpulseFunction1d implements IFunction1d, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant carries a localized name and description. The exact flag is true for UNIFORM
     * and RANDOM, whose descriptions promise the total occupant count, and false for POISSON.
     */
    public enum Distribution {

        UNIFORM(
                Intl.intl("Uniform"),
                Intl.intl("Occupants are distributed at uniformly-timed intervals during each insertion interval.\n" +
                          "The total number of occupants is guaranteed as long as the flowrate is enforced and\n" +
                          "a valid location can be found on the occupant source."
                ), true),
        POISSON(
                Intl.intl("Poisson"),
                Intl.intl("Occupants are inserted at random times during each insertion interval using a Poisson distribution.\n" +
                          "The total number of occupants is not guaranteed."
                ), false),
        RANDOM(
                Intl.intl("Random"),
                Intl.intl("Occupants are inserted at random times during each insertion interval.\n" +
                          "Longer intervals produce more randomness, but the total number of occupants\n" +
                          "is guaranteed as long as the flowrate is enforced and a valid location\n" +
                          "can be found on the occupant source."
                ), true);

        public final String name;
        public final String occFlowrateDesc;
        public final boolean exact;

        Distribution(String name, String desc, boolean exact) {
            this.name = name;
            this.occFlowrateDesc = desc;
            this.exact = exact;
        }

    }

    public final Distribution dist;
    /**
     * The list is kept by reference. Zero-rate intervals stay in it and are dropped only where
     * getNonZeroIntervals is used.
     */
    public final List<Interval> intervals;

    public RandomizedImpulseFunction1d(Distribution dist, List<Interval> intervals) {
        this.dist = dist;
        this.intervals = intervals;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || !obj.getClass().equals(this.getClass())) {
            return false;
        } else {
            RandomizedImpulseFunction1d f = (RandomizedImpulseFunction1d)obj;
            return this.dist.equals(f.dist) &&
                   this.intervals.equals(f.intervals);
        }
    }

    @Override
    public int hashCode() {
        return 0x0AF98328 ^ Objects.hash(dist, intervals);
    }

    /**
     * Has the same shape as ImpulseFunction1d.Pulse: a start x, a duration, and a constant rate
     * over that span.
     */
    public static class Interval implements Serializable {

        private static final long serialVersionUID = 1L;

        public final UnitDouble x;
        public final UnitDouble duration;
        public final UnitDouble rate;

        public Interval(UnitDouble x, UnitDouble duration, UnitDouble rate) {
            this.x = x;
            this.duration = duration;
            this.rate = rate;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj == null || !obj.getClass().equals(this.getClass())) {
                return false;
            } else {
                Interval f = (Interval)obj;
                return Objects.equals(this.x, f.x) &&
                       Objects.equals(this.duration, f.duration) &&
                       Objects.equals(this.rate, f.rate);
            }
        }

        @Override
        public int hashCode() {
            return 0x000AF793 ^ Objects.hash(x, duration, rate);
        }

        @Override
        public String toString() {
            // Prints start -> end: rate, where the end is x plus duration.
            return String.format("%s -> %s: %s", x, x.add(duration), rate);
        }

    }

    @Override
    public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
        // The filtered collection is copied into an ArrayList because impulseToPiecewiseFunction
        // takes a List and indexes it with get. The default is zero in prop's y unit.
        return ImpulseFunction1d.impulseToPiecewiseFunction(prop, new ArrayList<>(getNonZeroIntervals()),
                new UnitDouble(0.0, SIUS.unit(prop.y.unitType)),
                e -> e.x, e -> e.duration, e -> e.rate);
    }

    @Override
    public ConstFunction1d toConstant(Function1dProp prop) {
        // Uses the unfiltered list. The result is zero when the list is empty or the first
        // interval does not start at a raw value of exactly 0.0. Otherwise it is the first
        // interval's rate, which may itself be zero.
        if (intervals.isEmpty()) {
            return new ConstFunction1d(new UnitDouble(0.0, SIUS.unit(prop.y.unitType)));
        } else if (intervals.get(0).x.getRawValue() == 0.0) {
            return new ConstFunction1d(intervals.get(0).rate);
        } else {
            return new ConstFunction1d(new UnitDouble(0.0, SIUS.unit(prop.y.unitType)));
        }
    }

    @Override
    public ImpulseFunction1d toImpulse(Function1dProp prop) {
        // This local shadows the field and holds only the non-zero intervals, so the resulting
        // pulses skip zero-rate spans.
        Collection<Interval> intervals = getNonZeroIntervals();
        List<ImpulseFunction1d.Pulse> pulses = new ArrayList<>(intervals.size());
        for (Interval interval : intervals) {
            pulses.add(new ImpulseFunction1d.Pulse(interval.x, interval.duration, interval.rate));
        }
        return new ImpulseFunction1d(new UnitDouble(0.0, SIUS.unit(prop.y.unitType)), pulses);
    }

    public Collection<Interval> getNonZeroIntervals() {
        // Compares the raw value to exactly 0.0, so negative rates and tiny non-zero rates are
        // kept.
        return theUtil.filter(intervals, i -> i.rate.getRawValue() != 0.0);
    }

    @Override
    public RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop) {
        return this;
    }

    private List<inferno.data2.value.ImpulseFunction1d.Pulse> toPulses(Unit xUnit, Unit yUnit) {
        // The capacity is sized from all intervals, so filtering can leave the list shorter than
        // that.
        List<inferno.data2.value.ImpulseFunction1d.Pulse> pulses = new ArrayList<>(intervals.size());
        for (Interval interval : getNonZeroIntervals()) {
            pulses.add(new inferno.data2.value.ImpulseFunction1d.Pulse(
                    interval.x.get(xUnit), interval.duration.get(xUnit), interval.rate.get(yUnit)));
        }
        return pulses;
    }

    @Override
    public inferno.data2.value.IFunction1d toInfernoFunction(Unit xUnit, Unit yUnit) {
        switch (dist) {
        // Uniform spreading maps onto a plain inferno impulse function with a zero default, built
        // from the non-zero pulses.
        case UNIFORM:
            return new inferno.data2.value.ImpulseFunction1d(0.0, toPulses(xUnit, yUnit));
        case POISSON:
            return null;
        case RANDOM:
            return null;
        default:
            assert false;
            throw new IllegalStateException();
        }
    }

    @Override
    public IOccSourceFlowrate toInfernoOccSourceFlowrate(long occSourceSeed) {
        // The supplier builds the impulse function only for the POISSON and RANDOM branches.
        // UNIFORM goes through toInfernoFunction instead, with the same units.
        Supplier<inferno.data2.value.ImpulseFunction1d> getImpulseFunc = () ->
                new inferno.data2.value.ImpulseFunction1d(0.0, toPulses(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
        switch (dist) {
        case UNIFORM:
            return new AUCOccSourceFlowrate(
                    toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
        case POISSON:
            // The Poisson source receives the optimized form of the function, while the random
            // source below receives it as built. Both receive occSourceSeed.
            return new DistributedOccSourceFlowrate(getImpulseFunc.get().optimize(), occSourceSeed,
                    DistributedOccSourceFlowrate.Distribution.POISSON);
        case RANDOM:
            return new RandomizedOccSourceFlowrate(getImpulseFunc.get(), occSourceSeed);
        default:
            // All three current constants are handled, so this branch is reached only if a
            // constant is added. The assert fires under -ea, and the exception is thrown
            // otherwise.
            assert false;
            throw new IllegalStateException();
        }
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        // The display text is a fixed label rather than a listing of the intervals.
        return Intl.intl("Scheduled");
    }

}
