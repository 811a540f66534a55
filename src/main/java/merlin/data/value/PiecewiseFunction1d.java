/*
 * Stores a piecewise-linear function as an array of x-y entries, built either directly or through
 * the newFunction factories, which pair up flat lists of alternating x and y values. Among the
 * IFunction1d conversions, the piecewise form is the object itself and the constant is the first
 * point's y. The inferno forms strip units into parallel double arrays, and the occupant-source
 * flowrate uses seconds for x and a count per second for y. Entries must already be sorted by x,
 * because nothing here sorts or checks them.
 */
package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PlotData;

/**
 * A piecewise-linear function, represented as a set of paired x-y values.
 */
public class PiecewiseFunction1d implements IFunction1d, Serializable {

    static final long serialVersionUID = 1L;
    
    /**
     * A sorted list of x-y pairs in which Y is a piecewise-linear function of X.
     */
    public final Entry[] entries;
    
    /**
     * @param entries
     *            must be sorted by their x parameters
     */
    public PiecewiseFunction1d(Entry... entries) {
        // The array is kept by reference and is not copied. A caller that passes an array and
        // later changes it also changes this function, along with the results of equals and
        // hashCode.
        this.entries = entries;
    }
    
    /**
     * @param entries
     *            alternating values of X and Y, must be sorted by x
     */
    public static PiecewiseFunction1d newFunction(Unit xType, Unit yType, double... entries) {
        assert entries.length % 2 == 0;
        // The length must be even. For {0, 1, 10, 5}, m runs 0 then 2, ix becomes 0 then 1, and
        // the result is the entries (0, 1) and (10, 5).
        Entry[] oentries = new Entry[entries.length / 2];
        for (int m = 0; m < entries.length;) {
            // ix is taken before m advances twice, so each pair lands at half its starting offset.
            int ix = m / 2;
            double x = entries[m++];
            double y = entries[m++];
            oentries[ix] = new Entry(new UnitDouble(x, xType), new UnitDouble(y, yType));
        }
        return new PiecewiseFunction1d(oentries);
    }
    
    /**
     * @param entries
     *            alternating values of X and Y
     */
    public static PiecewiseFunction1d newFunction(Unit xType, Unit yType, List<Double> entries) {
        assert entries.size() % 2 == 0;
        Entry[] oentries = new Entry[entries.size() / 2];
        for (int m = 0; m < entries.size();) {
            int ix = m / 2;
            // Each Double is unboxed here, so a null element throws NullPointerException.
            double x = entries.get(m++);
            double y = entries.get(m++);
            oentries[ix] = new Entry(new UnitDouble(x, xType), new UnitDouble(y, yType));
        }
        return new PiecewiseFunction1d(oentries);
    }
    
    /**
     * @param entries
     *            alternating values of X and Y
     */
    public static PiecewiseFunction1d newFunction(UnitDouble... entries) {
        assert entries.length % 2 == 0;
        Entry[] oentries = new Entry[entries.length / 2];
        for (int m = 0; m < entries.length;) {
            int ix = m / 2;
            UnitDouble x = entries[m++];
            UnitDouble y = entries[m++];
            oentries[ix] = new Entry(x, y);
        }
        return new PiecewiseFunction1d(oentries);
    }
    
    public static PiecewiseFunction1d newFunction(PlotData data) {
        // Resolves to the overload that pairs alternating x and y values, using the plot's own x
        // and y units.
        return newFunction(data.ux, data.uy, data.xyValues);
    }
    
    /** An x-y pair in a piecewise-linear function */
    public static class Entry implements Serializable, Comparable<Entry> {
        
        static final long serialVersionUID = 1L;
        public final UnitDouble x, y;
        
        public Entry(UnitDouble x, UnitDouble y) {
            this.x = x;
            this.y = y;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Entries are equal only when both x and y are equal. Because the check uses
            // instanceof, a subclass instance can compare equal.
            return (obj == this ||
                    (obj instanceof Entry) && ((Entry)obj).x.equals(x) && ((Entry)obj).y.equals(y));
        }
        
        @Override
        public int hashCode() {
            return 0x73F213A8 ^ Objects.hash(x, y);
        }
        
        @Override
        public int compareTo(Entry o) {
            // Orders by x alone, which matches the sort order the constructor needs. Two entries
            // with the same x compare as 0 even when their y values differ.
            return x.compareTo(o.x);
        }
        
    }
    
    @Override
    public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
        return this;
    }
    
    @Override
    public ConstFunction1d toConstant(Function1dProp prop) {
        // Takes the y of the first entry, which is the value at the smallest x. An empty array
        // throws ArrayIndexOutOfBoundsException.
        return new ConstFunction1d(entries[0].y);
    }
    
    @Override
    public ImpulseFunction1d toImpulse(Function1dProp prop) {
        // Only the y unit is read from prop. The result has a zero default and no pulses, so none
        // of the points carry over.
        Unit yUnit = SIUS.unit(prop.y.unitType);
        return new ImpulseFunction1d(
                new UnitDouble(0.0, yUnit), Collections.emptyList());
    }
    
    @Override
    public int hashCode() {
        // Arrays.hashCode and Arrays.equals compare element by element through Entry, so the two
        // stay consistent with each other.
        return 0x0923498F ^ Arrays.hashCode(this.entries);
    }
    @Override
    public boolean equals(Object obj) {
        return obj == this ||
               obj instanceof PiecewiseFunction1d &&
               Arrays.equals(((PiecewiseFunction1d)obj).entries, this.entries);
    }

    @Override
    public inferno.data2.value.PiecewiseFunction1d toInfernoFunction(Unit xUnit, Unit yUnit) {
        PiecewiseFunction1d func = this;
        double[] x = new double[func.entries.length];
        double[] y = new double[func.entries.length];
        for (int idx = 0; idx < func.entries.length; idx++) {
            // Each value is read out in the caller's units, so the inferno function holds bare
            // doubles in xUnit and yUnit.
            x[idx] = func.entries[idx].x.get(xUnit);
            y[idx] = func.entries[idx].y.get(yUnit);
        }
        return new inferno.data2.value.PiecewiseFunction1d(x, y, false);
    }

    @Override
    public IOccSourceFlowrate toInfernoOccSourceFlowrate(long occSourceSeed) {
        // Time is in seconds and the y values are a count per second.
        return new AUCOccSourceFlowrate(
                toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
    }
    
    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        // The display text is a fixed label rather than a listing of the points.
        return Intl.intl("From Table");
    }
    
}
