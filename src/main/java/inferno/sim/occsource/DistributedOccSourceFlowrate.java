package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.data2.value.ImpulseFunction1d;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.stat.ProbabilityDistributions;

/**
 * Random occupant source flowrate generated in a chosen way randomly within the specified random pulses.
 */
public class DistributedOccSourceFlowrate implements IOccSourceFlowrate, Serializable {
    private static final long serialVersionUID = 1L;

    public enum Distribution {
        POISSON(ProbabilityDistributions::nextPoissonInterarrivalDelay);

        public final IIntervalDistribution dist;

        Distribution(IIntervalDistribution dist) {
            this.dist = dist;
        }
    }

    //// INPUT DATA ===========================================================

    /** Impulse function that is considered to represent the generation of occupants from a source */
    public final ImpulseFunction1d function;

    /** Seed of this source; saved primarily for serialization purposes. */
    public final long occSourceSeed;

    public final Distribution dist;

    //// INTERNAL DATA =========================================================

    /** Index of the current pulse being iterated. If no pulse is being iterated, it
     * will be set to a value that represents the next pulse index that will be used.
     */
    private int d_currPulseIx = 0;

    /** The release time of the previously released occupant, or the start of the current pulse
     * if no occupant has been released in it yet. NaN until first initialized.
     */
    private double d_prevReleaseTime = Double.NaN;
    
    /** Time for releasing next occupant. Internal variable for speedup. */
    private double d_nextReleaseTime = Double.NaN;

    /** Random number generator. */
    private final Random d_rand;

    public DistributedOccSourceFlowrate(ImpulseFunction1d f, long occSourceSeed, Distribution dist) {
        // Only pulses with nonzero values release occupants, so the function must be zero outside
        // its pulses.
        assert f.defaultValue == 0;
        function = f;
        this.occSourceSeed = occSourceSeed;
        this.dist = dist;
        // Seed the random number generator
        d_rand = new Random(occSourceSeed ^ 0xaf783234098L);
    }

    @Override
    public int releaseOccs(KB kb, double dt) {
        // Everything due by the end of this step is released, including exact ties, because the
        // test below is simTime < next time.
        double simTime = kb.getCurrentSimTime() + dt;

        int toRelease = 0;
        while (testReleaseNext(kb, simTime)) {
            toRelease++;
        }

        return toRelease;
    }

    /**
     * Tests whether the requested simulation time is sufficient to release the next occupant.
     * If so, internal state variables are advanced so the subsequent call will test for the occurrence
     * of the next occupant after that one.
     * @param simTime simulation time till which occupants are being released
     * @return true if an occupant needs to be released, false if the next occupant will not be released until later
     */
    private boolean testReleaseNext(KB kb, double simTime) {
        IntToDoubleFunction getDeltaTime = (pulseIx) -> {
            ImpulseFunction1d.Pulse pulse = function.entries.get(pulseIx);
            // Draw the next interval from the pulse's release rate
            double rate = pulse.y;
            // One uniform draw is used for each interval. Both the pulse's rate and the draw
            // decide the gap after the previous release.
            return dist.dist.nextInterval(rate, d_rand.nextDouble());
        };
        // Skip to the next pulse that actually does release occupants (and is within the current time range)
        Runnable calcNextReleaseTime = () -> {
            d_nextReleaseTime = Double.POSITIVE_INFINITY;
            while (d_currPulseIx < function.entries.size()) {
                ImpulseFunction1d.Pulse pulse = function.entries.get(d_currPulseIx);

                // A gap is drawn again for every pulse it checks. A pulse is abandoned as soon as
                // one draw lands past its end.
                double nextTime = d_prevReleaseTime + getDeltaTime.applyAsDouble(d_currPulseIx);

                if (nextTime <= pulse.getX2()) {
                    d_nextReleaseTime = nextTime;
                    break;
                }

                // Looks like this pulse did not release any more occupants in our time range of interest;
                // therefore, skip to the next pulse.
                // Reset the previous release time to the start of the next pulse, so each pulse
                // restarts the clock for the distribution.
                if (d_currPulseIx < function.entries.size() - 1) {
                    // The clock restarts at the next pulse's start, so time left over in one pulse
                    // never carries into the next. After the last pulse, d_currPulseIx passes the
                    // end and the next time stays infinite.
                    d_prevReleaseTime = function.entries.get(d_currPulseIx+1).x;
                }
                d_currPulseIx++;
            }
        };

        // Initialize if this is our first time being called
        if (Double.isNaN(d_nextReleaseTime)) {
            // With no pulses the next release time stays infinite, and this source never releases
            // anyone.
            d_nextReleaseTime = Double.POSITIVE_INFINITY;
            if (!function.entries.isEmpty()) {
                d_prevReleaseTime = function.entries.get(0).x;
                calcNextReleaseTime.run();
            }
        }

        if (simTime < d_nextReleaseTime) {
            return false;
        }

        // Release this one. Save the time of release for the next release estimation.
        d_prevReleaseTime = d_nextReleaseTime;
        // Estimate the next release time.
        calcNextReleaseTime.run();

        return true;
    }

    @Override
    public int getMaxCount(double maxTime) {
        return (int) Math.round(function.getAUC(0, maxTime));
    }

    @Override
    public boolean isFlowing(KB kb) {
        return function.get(kb.getCurrentSimTime()) > 0;
    }

    @Override
    public double getEndTime(KB kb) {
        return function.getEndX();
    }

    @Override
    public void getFunctions(Consumer<? super IFunction1d> functions) {
        functions.accept(function);
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject toJson(ToIntFunction<IFunction1d> distIndex) {
        JSONObject jobj = new JSONObject();
        jobj.put("type", "distributed");
        jobj.put("distribution", dist.name());
        jobj.put("function", distIndex.applyAsInt(function));
        jobj.put("seed", occSourceSeed);
        return jobj;
    }

    /**
     * The function at the given index must be an ImpulseFunction1d, or the cast throws. An unknown
     * distribution name makes valueOf throw.
     */
    public static DistributedOccSourceFlowrate fromJson(JSONObject jobj, IntFunction<IFunction1d> functions) throws Exception {
        Object type = jobj.get("type");
        if (!type.equals("distributed")) {
            throw new Exception();
        }

        ImpulseFunction1d func = (ImpulseFunction1d) functions.apply(JsonUtil.getInt(jobj, "function"));
        String distName = (String) jobj.get("distribution");
        Distribution dist = Distribution.valueOf(distName);
        long seed = JsonUtil.getLong(jobj, "seed");

        return new DistributedOccSourceFlowrate(func, seed, dist);
    }

    public interface IIntervalDistribution {
        /**
         * @param mean release rate in occs/s
         * @param uniform random number in 0-1 range from {@link Random}
         */
        public double nextInterval(double mean, double uniform);
    }
}
