package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * An impulse (insertion) function, a piecewise-constant function representing
 * insertion rate versus x
 */
public class ImpulseFunction1d implements IFunction1d, Serializable {

    private static final long serialVersionUID = 1L;
    
    /** The y-value (insertion rate) before x=0 and after the last insertion */
    public final UnitDouble defaultValue;
    
    /**
     * The data points; each one represents an insertion between x and x+duration.  The
     * insertions should not overlap and the list should be sorted by x.
     */
    public final List<Pulse> entries;
    
    /**
     * Stores both references as given; the caller's list is neither copied nor checked for order
     * or overlap.
     */
    public ImpulseFunction1d(UnitDouble defValue, List<Pulse> entries) {
        this.defaultValue = defValue;
        this.entries = entries;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || !obj.getClass().equals(this.getClass())) {
            return false;
        } else {
            ImpulseFunction1d f = (ImpulseFunction1d)obj;
            return this.defaultValue.equals(f.defaultValue) &&
                   this.entries.equals(f.entries);
        }
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(defaultValue, entries);
    }
    
    /**
     * Converts a list of pulses into a piecewise-linear function, with short linear ramps
     * at the start and end of each pulse.
     */
    public static <T> PiecewiseFunction1d impulseToPiecewiseFunction(
            Function1dProp prop, List<T> entries, UnitDouble defaultValue,
            Function<T, UnitDouble> getX, Function<T, UnitDouble> getDuration, Function<T, UnitDouble> getY) {

        Unit xUnit = SIUS.unit(prop.x.unitType);
        UnitDouble
                minTimeBetween = new UnitDouble(Double.POSITIVE_INFINITY, xUnit),
                minDuration = new UnitDouble(Double.POSITIVE_INFINITY, xUnit);
        { // Compute minTimeBetween and minDuration (for use in deciding how long the rise time is)
            for (int idx = 0; idx < entries.size(); idx++) {
                T entry1 = entries.get(idx);
                minDuration = UnitDouble.min(minDuration, getDuration.apply(entry1));
                if (idx < entries.size() - 1) {
                    T entry2 = entries.get(idx + 1);
                    UnitDouble
                            end1 = getX.apply(entry1).add(getDuration.apply(entry1)),
                            begin2 = getX.apply(entry2);
                    // Back-to-back pulses (within 1e-9) are skipped here so that a zero gap cannot
                    // shrink the rise time to zero.
                    if (end1.eq(begin2, 1.0e-9)) {
                        continue;
                    }
                    UnitDouble dt = begin2.sub(end1);
                    minTimeBetween = UnitDouble.min(minTimeBetween, dt);
                }
            }
        }

        UnitDouble riseTime;
        { // Compute rise time
            // The rise time is a tenth of the smallest pulse or gap, so a ramp never eats into a
            // neighbouring pulse. Example: with a shortest duration of 2 s and a shortest gap of
            // 0.5 s, the rise time is 0.05 s.
            riseTime = UnitDouble.min(minTimeBetween, minDuration).scale(0.1);
            // The rise time is also capped at 0.1 x-units. With no entries, or one entry and no
            // gaps, both minima stay infinite and the cap alone gives 0.1.
            riseTime = UnitDouble.min(riseTime, new UnitDouble(0.1, xUnit));
        }

        final UnitDouble halfRiseTime = riseTime.scale(0.5);
        final UnitDouble x0 = new UnitDouble(0.0, SIUS.unit(prop.x.unitType));

        // Each pulse adds at most four points (two per ramp).
        ArrayList<PiecewiseFunction1d.Entry> pentries = new ArrayList<>(entries.size() * 4); // times 4 is worst case
        BiConsumer<UnitDouble, UnitDouble> add = (x, y) -> pentries.add(new PiecewiseFunction1d.Entry(x, y));

        // Piecewise representation:
        //
        //            ----    |  Pulse (impulse function)
        //   ________/    \__/  Converting into a piecewise representation
        //

        UnitDouble defVal = defaultValue;
        UnitDouble prevVal = defVal;

        int idx = 0;
        while (idx < entries.size()) {
            T entry = entries.get(idx);
            // A ramp is added only when the height changes. An equal height carried over from an
            // abutting pulse or the default adds no points.
            if (!prevVal.eq(getY.apply(entry), 1.0e-9)) { // if there should be a piecewise calculation and the height is different than previous
                // The ramp start is clamped to x=0, so a pulse at or near zero never produces a
                // negative x.
                UnitDouble prevX = UnitDouble.max(x0, getX.apply(entry).sub(halfRiseTime));
                // For a first pulse starting exactly at x=0 no ramp is added; the function then
                // starts directly at the pulse height, which the end points supply.
                if (idx > 0 || !prevX.equals(x0)) {
                    add.accept(prevX, prevVal); // add point with previous height at -hRt
                    add.accept(getX.apply(entry).add(halfRiseTime), getY.apply(entry)); // add point with same height at +hRt
                }
                // else the function starts at x=0 with a y > 0.
            }
            UnitDouble entryEnd = getX.apply(entry).add(getDuration.apply(entry));
            // An infinite end (infinite duration) marks a pulse that never ends and must be the
            // last one. The assert below checks that.
            if (!entryEnd.isInfinite()) { // If this isn't the last entry--
                // When the next pulse starts where this one ends, the falling ramp is omitted and
                // prevVal keeps this height, so the next pulse ramps straight from it.
                if (idx < entries.size() - 1 && getX.apply(entries.get(idx + 1)).eq(entryEnd, 1.0e-9)) {
                    // The special case where we'll preserve the height of the next point
                    prevVal = getY.apply(entry);
                } else {
                    add.accept(entryEnd.sub(halfRiseTime), getY.apply(entry)); // add point with pulse height at -hRt
                    add.accept(entryEnd.add(halfRiseTime), defVal); // add point with default value at +hRt
                    prevVal = defVal;
                }
            } else { // This is the last entry.  Force the calculation to use a piecewise representation.
                UnitDouble prevX = UnitDouble.max(x0, getX.apply(entry).sub(halfRiseTime));
                if (pentries.isEmpty() || prevX.gt(pentries.get(pentries.size() - 1).x, 1.0e-9)) {
                    add.accept(prevX, getY.apply(entry)); // add point with pulse height at -hRt
                }
                // A single point would give a one-entry function, so a second point 1 x-unit later
                // at the same height is appended.
                if (pentries.size() == 1) { // We can't represent a length-1 function as a piecewise function yet.  HACK to make our function length-2.
                    add.accept(prevX.add(new UnitDouble(1, prevX.getUnit())), getY.apply(entry));
                }
                assert idx == entries.size() - 1;
                break;
            }
            ++idx; // If we got here without break'ing, increment the index
        }

        // The result must be strictly increasing in x. If ramps from pulses closer than the rise
        // time overlapped, this would fail.
        assert IntStream.range(1, pentries.size()).allMatch(i -> (pentries.get(i).x.gt(pentries.get(i - 1).x, 1.0e-9)));
        return new PiecewiseFunction1d((PiecewiseFunction1d.Entry[]) theUtil.toArray(pentries));
    }

    @Override
    public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
        return impulseToPiecewiseFunction(prop, entries, defaultValue, e -> e.x, e -> e.duration, e -> e.y);
    }
    
    @Override
    public ConstFunction1d toConstant(Function1dProp prop) {
        if (entries.isEmpty()) {
            return new ConstFunction1d(defaultValue);
        } else if (entries.get(0).x.getRawValue() == 0.0) {
            return new ConstFunction1d(entries.get(0).y);
        } else {
            return new ConstFunction1d(defaultValue);
        }
    }
    
    @Override
    public ImpulseFunction1d toImpulse(Function1dProp prop) {
        return this;
    }

    /**
     * @param xUnit          the unit of the x values
     * @param yUnit          the unit of the y values
     * @return an inferno equivalent
     */
    @Override
    public inferno.data2.value.IFunction1d toInfernoFunction(Unit xUnit, Unit yUnit) {
        // The default and every pulse are converted to plain doubles in the given units; the pulse
        // order is kept.
        double def = defaultValue.get(yUnit);
        List<inferno.data2.value.ImpulseFunction1d.Pulse> iEntries = new ArrayList<>(entries.size());
        for (Pulse entry : entries) {
            iEntries.add(new inferno.data2.value.ImpulseFunction1d.Pulse(
                    entry.x.get(xUnit), entry.duration.get(xUnit), entry.y.get(yUnit)));
        }
        return new inferno.data2.value.ImpulseFunction1d(def, iEntries);
    }

    @Override
    public IOccSourceFlowrate toInfernoOccSourceFlowrate(long occSourceSeed) {
        // The occupant-source form always uses seconds for x and per-second for y.
        return new AUCOccSourceFlowrate(
                toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
    }

    /** Generates an ImpulseFunction1d from a list of insertion times.  Note: there is an assumption
     *  that the input data unit is 1/time, suitable for an occ source flowrate input */
    public static ImpulseFunction1d toImpulseFunction(
            int yUnitType, List<UnitDouble> x) {
        // Times within 1e-9 count as one insertion instant. The input must be sorted so that equal
        // times are adjacent.
        BiPredicate<UnitDouble, UnitDouble> compareTimes = (a, b) -> a.epsilonEquals(b, 1.0e-9);

        List<Pair<UnitDouble, Integer>> tEntries = new ArrayList<>();
        UnitDouble minDt = new UnitDouble(Double.POSITIVE_INFINITY, SI.SECOND); // the smallest distance between times
        { // Build tEntries, an array of pairs of time to number-of-occupants.  Also compute the minimum time interval.
            int idx = 0;
            while (idx < x.size()) {
                UnitDouble t1 = x.get(idx++);
                int numOccs = 1;
                while (idx < x.size()) {
                    UnitDouble t2 = x.get(idx);
                    if (compareTimes.test(t1, t2)) {
                        ++numOccs;
                        ++idx;
                        continue;
                    }
                    // Only the first differing neighbour is compared, so minDt is the smallest gap
                    // between consecutive distinct times. If fewer than two distinct times are
                    // given, it stays infinite.
                    minDt = UnitDouble.min(minDt, t2.sub(t1));
                    break;
                }
                tEntries.add(new Pair<>(t1, numOccs));
            }
        }

        // The pulse width is a tenth of the smallest gap, capped at 0.01 s. Example: times 0, 0, 2
        // s give a gap of 2 s, so the width is min(0.2, 0.01) = 0.01 s.
        UnitDouble duration = UnitDouble.min(
                minDt.scale(0.1),
                new UnitDouble(0.01, SI.SECOND));

        List<ImpulseFunction1d.Pulse> entries = new ArrayList<>(tEntries.size());
        { // Generate entries by converting occs -> flowrate by dividing by the duration variable
            for (Pair<UnitDouble, Integer> tentry : tEntries) {
                // The rate is count divided by width, so the area of each pulse equals its
                // occupant count. Example: 2 occupants over 0.01 s give a rate of 200 per second.
                UnitDouble flowrate = new UnitDouble(tentry.v2, Unit.ONE).divide(duration);
                entries.add(new ImpulseFunction1d.Pulse(tentry.v1, duration, flowrate));
            }
        }

        // The default is zero in the given y unit, while x stays in the units of the input times.
        return new ImpulseFunction1d(
                new UnitDouble(0.0, SIUS.unit(yUnitType)),
                entries);
    }
    
    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return Intl.intl("From Table");
    }
    
    /**
     * A pulse of constant value starting at x and with finite duration
     */
    public static class Pulse implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        public final UnitDouble x;
        public final UnitDouble duration;
        public final UnitDouble y;
        
        public Pulse(UnitDouble x, UnitDouble duration, UnitDouble y) {
            this.x = x;
            this.duration = duration;
            this.y = y;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj == null || !obj.getClass().equals(this.getClass())) {
                return false;
            } else {
                Pulse f = (Pulse)obj;
                return Objects.equals(this.x, f.x) &&
                       Objects.equals(this.duration, f.duration) &&
                       Objects.equals(this.y, f.y);
            }
        }
        
        @Override
        public int hashCode() {
            // The XOR constant separates Pulse hashes from those of other types with the same
            // fields.
            return 0x000AF793 ^ Objects.hash(x, duration, y);
        }
        
        @Override
        public String toString() {
            // Shows start -> end: value, where the end is x plus duration.
            return String.format("%s -> %s: %s", x, x.add(duration), y);
        }
        
    }
    
}
