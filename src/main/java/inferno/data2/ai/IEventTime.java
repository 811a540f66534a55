/*
 * Defines how a simulated agent's event time is computed and how each kind of event time is
 * written to and read back from JSON. Each InputFileInfo constant links a "type" key to an
 * implementing class and to a pair of ToJson and FromJson lambdas. When writing, every
 * distribution is replaced by an integer from a caller-supplied function, and when reading,
 * integers are turned back into distributions by the matching caller function. Reading starts with
 * findType, which picks the constant whose fromJson builds the instance. getDistributions hands
 * every distribution an instance holds to a consumer.
 */
package inferno.data2.ai;

import inferno.sim.KB;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

public interface IEventTime
{
    public enum InputFileInfo
    {
        /**
         * Only the type key is written, and reading ignores both the JSON body and the index
         * function and returns the shared singleton.
         */
        AUTO("IWaitUntilSrc.AUTO", Auto.class,
            (a, d) -> a.getInputFileInfo().newJsonObj(),
            (j, d) -> Auto.INSTANCE),
        DELAY("IWaitUntilSrc.DELAY", Delay.class,
            (v, d) ->
            {
                JSONObject jobj = v.getInputFileInfo().newJsonObj();
                // The distribution is stored as the integer that the caller's toInt gives for it,
                // and reading passes that same integer to fromInt. Both sides must therefore use
                // matching index mappings.
                jobj.put("value", d.applyAsInt(v.value));
                return jobj;
            },
            (j, d) ->
            {
                return new Delay(d.apply(JsonUtil.getInt(j, "value")));
            }),
        SIMPLE("IWaitUntilSrc.SIMPLE", SimpleEventTime.class,
            (v, d) ->
            {
                JSONObject jobj = v.getInputFileInfo().newJsonObj();
                jobj.put("waitTime", d.applyAsInt(v.d_waitTime));
                return jobj;
            },
            (j, d) ->
            {
                return new SimpleEventTime(d.apply(JsonUtil.getInt(j, "waitTime")));
            }),
        CYCLE("IWaitUntilSrc.CYCLE", CycledEventTime.class,
            (v, d) ->
            {
                JSONObject jobj = v.getInputFileInfo().newJsonObj();
                jobj.put("initTime", d.applyAsInt(v.d_initialTime));
                jobj.put("intervalTime", d.applyAsInt(v.d_intervalTime));
                return jobj;
            },
            (j, d) ->
            {
                return new CycledEventTime(
                    d.apply(JsonUtil.getInt(j, "initTime")),
                    d.apply(JsonUtil.getInt(j, "intervalTime")));
            }),
        LIST("IWaitUntilSrc.LIST", ListedEventTime.class,
            (v, d) ->
            {
                JSONObject jobj = v.getInputFileInfo().newJsonObj();
                JSONArray jtimes = new JSONArray();
                // Curves are written in list order, which keeps the order that ListedEventTime's
                // binary search depends on after a round trip.
                for (ICurve c : v.d_goTimes) { jtimes.add(d.applyAsInt(c)); }
                jobj.put("times", jtimes);
                return jobj;
            },
            (j, d) ->
            {
                // The "times" entry must be present as a JSON array, and each element must be
                // numeric so that JsonUtil.getNum can turn it into an index.
                JSONArray jtimes = (JSONArray)j.get("times");
                List<ICurve> times = new ArrayList<>();
                for (Object jtime : jtimes)
                {
                    int curveIx = JsonUtil.getNum(jtime).intValue();
                    // The cast assumes the index resolves to an ICurve. A distribution that is not
                    // a curve fails here with ClassCastException.
                    times.add((ICurve) d.apply(curveIx));
                }
                return new ListedEventTime(times);
            });
            
        public final String key;
        public final Class clazz;
        /**
         * The fields are raw types so callers can apply them to any IEventTime, while the generic
         * constructor below checks at compile time that each lambda pair fits its class.
         */
        public final FromJson fromJson;
        public final ToJson toJson;
        
        <T extends IEventTime> InputFileInfo(
            String key, Class<T> clazz, ToJson<T> toJson, FromJson<T> fromJson)
        {
            this.key = key;
            this.clazz = clazz;
            this.toJson = toJson;
            this.fromJson = fromJson;
        }
    
        /**
         * Every written object starts with its "type" key, which findType later reads to choose
         * the constant.
         */
        private JSONObject newJsonObj()
        {
            JSONObject jobj = new JSONObject();
            jobj.put("type", key);
            return jobj;
        }
    
        /**
         * Keys are matched ignoring case. A missing "type" gives a null key, which matches no
         * constant, so it fails with "Unknown event time type: null".
         */
        public static InputFileInfo findType(JSONObject jobj) throws IOException
        {
            String key = (String)jobj.get("type");
            @SuppressWarnings("OptionalGetWithoutIsPresent")
            Optional<InputFileInfo> info = Stream.of(values())
                .filter(i -> i.key.equalsIgnoreCase(key)).findFirst();
            if (info.isEmpty()) throw new IOException(
                String.format("Unknown event time type: %s", key));
            return info.get();
        }
    }
    
    interface ToJson<T extends IEventTime>
    {
        JSONObject get(T value, ToIntFunction<IDistributedVal<UnitDouble>> toInt);
    }
    
    @FunctionalInterface
    interface FromJson<T extends IEventTime>
    {
        T get(JSONObject jobj, IntFunction<IDistributedVal<UnitDouble>> fromInt);
    }
    
    /**
     * Returns information about the proper input file format for this event
     * time implementation.
     */
    InputFileInfo getInputFileInfo();
    
    /**
     * Results are in seconds. Delay and CycledEventTime return an absolute sim time,
     * SimpleEventTime returns the raw sample and Auto returns NaN.
     */
    double getEventTime(KB kb, Random r);
    void getDistributions(Consumer<? super IDistributedVal<?>> dists);
    
    // ==============================================================
    // == classes ===================================================
    // ==============================================================
    
    /**
     * 
     * <p>A singleton class whose event time is an undefined value (Double.NaN).
     */
    class Auto implements IEventTime, Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * readResolve below returns this instance after deserialization, so a single Auto object
         * exists and identity comparison against INSTANCE holds.
         */
        public static final Auto INSTANCE = new Auto();
        private Auto() {}
        private Object readResolve() throws ObjectStreamException { return INSTANCE; }
        @Override public String toString() { return "Automatic"; }
        @Override public double getEventTime(KB kb, Random r) { return Double.NaN; }
        @Override public InputFileInfo getInputFileInfo() { return InputFileInfo.AUTO; }
        /** No-op. There are no distributions here. */
        @Override public void getDistributions(Consumer<? super IDistributedVal<?>> dists) {}
    }
    
    class Delay implements IEventTime, Serializable
    {
        private static final long serialVersionUID = 1L;
        public final IDistributedVal<UnitDouble> value;
        
        public Delay(IDistributedVal<UnitDouble> value)
        {
            this.value = value;
        }
        
        @Override public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (obj == null || !obj.getClass().equals(getClass())) return false;
            Delay v = (Delay)obj;
            return v.value.equals(value);
        }
        
        /**
         * Like equals, the hash depends only on value, so equal Delays hash alike.
         */
        @Override public int hashCode() { return 0x7F89234 ^ value.hashCode(); }
        @Override public String toString() { return String.format("Delay: %s", value.toString()); }
        
        @Override public double getEventTime(KB kb, Random r)
        {
            // The sample counts from now: at sim time 100 s, a sample of 30 s gives 130 s. Each
            // call draws a new sample.
            return kb.getCurrentSimTime() + value.getValue(r).get(SI.SECOND);
        }
        @Override public InputFileInfo getInputFileInfo() { return InputFileInfo.DELAY; }
        @Override public void getDistributions(Consumer<? super IDistributedVal<?>> dists)
        {
            dists.accept(value);
        }
    }
    
    /**
     * 
     * <p>The simplest possible implementation of IEventTime. This one merely
     * requires a single distribution. When something calls for the event time,
     * one result is sampled from this distribution and returned. No value
     * depends on the sim time at all.
     */
    class SimpleEventTime implements IEventTime, Serializable
    {
        static final long serialVersionUID = 1059401209432914162L;
        
        public final IDistributedVal<UnitDouble> d_waitTime;
        
        public SimpleEventTime(IDistributedVal<UnitDouble> waitTime)
        {
            d_waitTime = waitTime;
        }
        
        @Override public double getEventTime(KB kb, Random r)
        {
            // Unlike Delay, the current sim time is not added, so the sample is returned as is.
            return d_waitTime.getValue(r).get(SI.SECOND);
        }
        @Override public InputFileInfo getInputFileInfo() { return InputFileInfo.SIMPLE; }
        @Override public void getDistributions(Consumer<? super IDistributedVal<?>> dists)
        {
            dists.accept(d_waitTime);
        }
    }
    
    /**
     * <p>An initial triggering time is sampled from one distribution and a
     * cycle interval from another. If the initial triggering time is still in
     * the future, it is returned. Otherwise the interval is counted from the
     * initial time and the end of the current cycle is returned.
     */
    class CycledEventTime implements IEventTime, Serializable
    {
        static final long serialVersionUID = 1L;
        
        public final IDistributedVal<UnitDouble> d_initialTime;
        public final IDistributedVal<UnitDouble> d_intervalTime;
        
        public CycledEventTime(IDistributedVal<UnitDouble> initTime,
            IDistributedVal<UnitDouble> intervalTime)
        {
            d_initialTime = initTime;
            d_intervalTime = intervalTime;
        }
        
        @Override public double getEventTime(KB kb, Random r)
        {
            double simTime = kb.getCurrentSimTime();
            double delay = d_initialTime.getValue(r).get(SI.SECOND);
            // Both distributions are sampled again on every call, so successive calls may see
            // different initial times and intervals.
            if (simTime < delay) return delay;
            else
            {
                // Count the cycles since the delay time, rounded up to the
                // next full cycle, and return the time at which it ends.
                double interval = d_intervalTime.getValue(r).get(SI.SECOND);
                // Example: with an initial time of 60 s, an interval of 20 s and a sim time of 95
                // s, (95-60)/20 = 1.75 rounds up to 2, giving 100 s. At a sim time of exactly 100
                // s the result is 100 s, which is the current time. A zero interval gives NaN.
                double numIntervals = Math.ceil((simTime - delay) / interval);
                return delay + (numIntervals * interval);
            }
        }
        @Override public InputFileInfo getInputFileInfo() { return InputFileInfo.CYCLE; }
        @Override public void getDistributions(Consumer<? super IDistributedVal<?>> dists)
        {
            dists.accept(d_initialTime);
            dists.accept(d_intervalTime);
        }
    }
    
    /**
     * Uses a list of curves ordered by their max times. The event time is
     * sampled from the first curve whose max time is not before the current
     * sim time, or from the last curve once all of them lie in the past.
     * The order of the supplied times is therefore very important.
     */
    class ListedEventTime implements IEventTime, Serializable
    {
        static final long serialVersionUID = 1L;
        
        public final List<ICurve> d_goTimes;
        /**
         * The array is transient, so it is null after deserialization and getMaxTimes rebuilds it
         * on first use.
         */
        private transient double[] d_maxTimes;
        
        public ListedEventTime(List<ICurve> goTimes)
        {
            // The supplied list is wrapped, not copied. Later changes to it still show through,
            // and they are not reflected in an already cached max-time array.
            d_goTimes = Collections.unmodifiableList(goTimes);
        }
        
        /**
         * Holds each curve's maximum in seconds, in list order. Synchronization makes concurrent
         * first callers build and publish a single array.
         */
        private synchronized double[] getMaxTimes()
        {
            if (d_maxTimes != null) return d_maxTimes;
            double[] times = new double[d_goTimes.size()];
            for (int m = 0; m < d_goTimes.size(); m++)
            {
                times[m] = d_goTimes.get(m)
                    .getMax().get(SI.SECOND);
            }
            d_maxTimes = times;
            return d_maxTimes;
        }
        
        @Override public double getEventTime(KB kb, Random r)
        {
            double simTime = kb.getCurrentSimTime();
            double[] asTimes = getMaxTimes();
            // The binary search needs the max times in ascending order. Example: with maxima [10,
            // 20, 30], a sim time of 15 gives -2, which becomes index 1, the curve with max 20. A
            // sim time of exactly 20 also picks index 1, and 35 gives insertion point 3, which is
            // clamped to 2.
            int ix = Arrays.binarySearch(asTimes, simTime);
            if (ix < 0) ix = -ix - 1;
            // Once every max time is in the past, the last curve is used. An empty list clamps to
            // -1, and the get below then throws IndexOutOfBoundsException.
            if (ix >= d_goTimes.size()) ix = d_goTimes.size() - 1;
            ICurve currentCurve = d_goTimes.get(ix);
            return currentCurve.getValue(r).getValue(SI.SECOND);
        }
        @Override public InputFileInfo getInputFileInfo() { return InputFileInfo.LIST; }
        @Override public void getDistributions(Consumer<? super IDistributedVal<?>> dists)
        {
            // Each curve is passed to the consumer as a distribution, in list order.
            d_goTimes.stream().forEach(dists);
        }
    }
    
    
}
