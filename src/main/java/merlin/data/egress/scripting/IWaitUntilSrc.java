/*
 * Describes when a waiting occupant may go on, in three forms: a single wait time, an initial time
 * followed by a repeating interval, and a list of go times. Each form can be turned into the other
 * two, returning itself for its own form, and toSim builds the matching IEventTime for the
 * simulation. All three hold final fields and compare by exact class and field equality.
 */
package merlin.data.egress.scripting;

import inferno.data2.ai.IEventTime;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.data.stat.CurveUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public interface IWaitUntilSrc {

    public SimpleWaitUntilSrc convertToSimple();

    public ListedWaitUntilSrc convertToList();

    public CycledWaitUntilSrc convertToIntervals();

    public IEventTime toSim();

    public static class SimpleWaitUntilSrc implements IWaitUntilSrc, Serializable {

        static final long serialVersionUID = 1059401209432914162L;
        /**
         * toSim and convertToList cast this curve to IDistributedVal, so it must implement that
         * interface.
         */
        public final ICurve d_waitTime;

        public SimpleWaitUntilSrc(final ICurve waitTime) {
            this.d_waitTime = waitTime;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            return 31 * hash + theUtil.hashCode(this.d_waitTime);
        }

        @Override
        public boolean equals(final Object comparable) {
            // Equal only to an object of the same class with an equal curve; hashCode hashes the
            // same field.
            return comparable != null && this.getClass() == comparable.getClass()
                    && this.d_waitTime.equals(((SimpleWaitUntilSrc) comparable).d_waitTime);
        }

        @Override
        public IEventTime toSim() {
            return new IEventTime.SimpleEventTime((IDistributedVal) this.d_waitTime);
        }

        @Override
        public SimpleWaitUntilSrc convertToSimple() {
            return this;
        }

        @Override
        public ListedWaitUntilSrc convertToList() {
            // Collapses the wait time to a constant curve and makes it the only go time.
            return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal) this.d_waitTime, 1)));
        }

        @Override
        public CycledWaitUntilSrc convertToIntervals() {
            // Keeps the wait time as the initial time and adds a constant 5 s repeat interval.
            return new CycledWaitUntilSrc(this.d_waitTime, new ConstantCurve(new UnitDouble(5.0, SI.SECOND)));
        }

    }

    public static class CycledWaitUntilSrc implements IWaitUntilSrc, Serializable {

        static final long serialVersionUID = 1L;
        /**
         * Time before the first go, and time between later goes; both are cast to IDistributedVal
         * in toSim.
         */
        public final ICurve d_initialTime, d_intervalTime;

        public CycledWaitUntilSrc(final ICurve initTime, final ICurve intervalTime) {
            this.d_initialTime = initTime;
            this.d_intervalTime = intervalTime;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(this.d_intervalTime);
            return 31 * hash + theUtil.hashCode(this.d_initialTime);
        }

        @Override
        public boolean equals(final Object comparable) {
            return comparable != null && this.getClass() == comparable.getClass()
                    && this.d_initialTime.equals(((CycledWaitUntilSrc) comparable).d_initialTime)
                    && this.d_intervalTime.equals(((CycledWaitUntilSrc) comparable).d_intervalTime);
        }

        @Override
        public IEventTime toSim() {
            return new IEventTime.CycledEventTime((IDistributedVal) this.d_initialTime,
                    (IDistributedVal) this.d_intervalTime);
        }

        @Override
        public SimpleWaitUntilSrc convertToSimple() {
            // Keeps only the initial time; the interval is dropped.
            return new SimpleWaitUntilSrc(this.d_initialTime);
        }

        @Override
        public ListedWaitUntilSrc convertToList() {
            // Collapses the initial time to a constant curve as the only go time; the interval is
            // dropped.
            return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal) this.d_initialTime, 1)));
        }

        @Override
        public CycledWaitUntilSrc convertToIntervals() {
            return this;
        }

    }

    public static class ListedWaitUntilSrc implements IWaitUntilSrc, Serializable {

        static final long serialVersionUID = 1L;
        public final List<ICurve> d_goTimes;

        public ListedWaitUntilSrc(final List<ICurve> goTimes) {
            // The unmodifiable wrapper is a view, so later changes to the caller's list still show
            // through.
            this.d_goTimes = Collections.unmodifiableList(goTimes);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            return 31 * hash + theUtil.hashCode(this.d_goTimes);
        }

        @Override
        public boolean equals(final Object comparable) {
            return comparable != null && this.getClass() == comparable.getClass()
                    && this.d_goTimes.equals(((ListedWaitUntilSrc) comparable).d_goTimes);
        }

        @Override
        public IEventTime toSim() {
            return new IEventTime.ListedEventTime(this.d_goTimes);
        }

        @Override
        public SimpleWaitUntilSrc convertToSimple() {
            // Uses the first go time as the single wait; an empty list gives a constant 0 s wait.
            ICurve waitTime = this.d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
            return new SimpleWaitUntilSrc(waitTime);
        }

        @Override
        public ListedWaitUntilSrc convertToList() {
            return this;
        }

        @Override
        public CycledWaitUntilSrc convertToIntervals() {
            // The first go time, or 0 s when the list is empty, becomes the initial time, with a 5
            // s interval; e.g. go times [30 s, 60 s] become 30 s, then every 5 s.
            ICurve time = this.d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
            return new CycledWaitUntilSrc(time, new ConstantCurve(new UnitDouble(5.0, SI.SECOND)));
        }

    }

}
