package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.data2.value.ImpulseFunction1d;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

/**
 * Random occupant source flowrate generated as uniformly distributed randomly within the specified pulses.
 */
public class RandomizedOccSourceFlowrate implements IOccSourceFlowrate, Serializable {
    private static final long serialVersionUID = 1L;

    //// INPUT DATA ===========================================================

    /** Impulse function that is considered to represent the generation of occupants from a source */
    public final ImpulseFunction1d function;

    /** Seed of this source; saved primarily for serialization purposes. */
    public final long occSourceSeed;

    //// INTERNAL DATA =========================================================

    /** Index of the current pulse being iterated. If no pulse is being iterated, it
     * will be set to Integer.MAX_VALUE, which is the reset value for this field.
     * Negative when the time lies outside any pulse, as returned by {@link ImpulseFunction1d#indexOf(double)}.
     */
    private int d_currPulseIx = Integer.MAX_VALUE;

    /** The times at which the occupants for this pulse are released. */
    private List<Double> d_releaseTimes = Collections.emptyList();
    /** Index of the previous occupant released relative to {@link #d_releaseTimes} */
    private int d_prevReleaseIx = -1;

    /** Random number generator. */
    private final Random d_random;

    public RandomizedOccSourceFlowrate(ImpulseFunction1d f, long occSourceSeed) {
        assert f.defaultValue == 0;
        function = f;
        this.occSourceSeed = occSourceSeed;
        // Seed the random number generator
        d_random = new Random(occSourceSeed ^ 0xaf9732);
    }

    @Override
    public int releaseOccs(KB kb, double dt) {
        double simTime = kb.getCurrentSimTime() + dt;

        // This must run before the binary search, because it may replace d_releaseTimes with the
        // times of another pulse.
        int skipped = initPulse(kb, simTime);

        // Check for empty 'releaseTimes'; this is set by initPulse()
        if (d_releaseTimes.isEmpty()) {
            return skipped;
        }

        // Binary search 'releaseTimes' to find how many fall between the
        // previous and the current simTime; the result will tell us how
        // many to release
        int ix = Collections.binarySearch(d_releaseTimes, simTime);
        // A negative "ix" means no exact match was found; -ix - 1 is then the insertion point,
        // so -ix - 2 is the last release time before simTime.
        if (ix < 0) {
            // Example: times [1, 3, 5] with simTime 4 give ix -3 from the search, so ix becomes 1.
            // Two releases are then due when d_prevReleaseIx is -1.
            ix = -ix - 2; // If negative, simTime is before the first released occ.
            if (ix < 0) {
                return skipped;
            }
        }
        // NOTE: must take into account "ix" of the last release to count properly (if there are multiple releases)
        int result = ix - d_prevReleaseIx;
        d_prevReleaseIx = ix; // Save this for next iteration

        return result + skipped;
    }

    /** Initializes things up to the pulse that contains the given time.
     * @return The number of skipped occupants, if any */
    private int initPulse(KB kb, double simTime) {

        // Never reinit the pulse if it is the current one; regenerating the release times
        // when re-entering a pulse would change the results.
        int entryIx = function.indexOf(simTime);
        // indexOf gives a negative value for a gap between pulses. Staying in the same gap also
        // returns 0.
        if (d_currPulseIx == entryIx) {
            return 0;
        }

        // Figure out how many occupants were skipped (possibly zero) so we can return this value
        // to the caller. This will allow checking by the caller to make sure number of released
        // occupants matches the expected number.
        int skipped = 0;
        // Integer.MAX_VALUE means no pulse has been entered yet. No skipped count is taken from
        // it.
        if (d_currPulseIx != Integer.MAX_VALUE) {
            if (d_currPulseIx >= 0) {
                // We have just "finished" the current pulse but may have released
                // insufficient occupants, so count the remaining ones as skipped.
                assert !d_releaseTimes.isEmpty();
                skipped += d_releaseTimes.size() - 1 - d_prevReleaseIx; // -1 because d_prevReleaseIx is zero-indexed
                // Advance to the next pulse
                d_currPulseIx++;
            }
            else {
                // This turns a gap's encoded insertion point into the index of the first pulse
                // after the gap.
                d_currPulseIx = -d_currPulseIx - 1;
            }
            // Add up the occupants of any pulses passed over
            int fromIx = d_currPulseIx;
            // c.f. {@link ImpulseFunction1d#indexOf(double) indexOf}
            int toIx = (entryIx < 0) ? -entryIx - 1 : entryIx;
            for (int m = fromIx; m < toIx; m++) {
                ImpulseFunction1d.Pulse pulse = function.entries.get(m);
                // Each pulse's count is duration * y, rounded. This is the same rule used to make
                // its release times, so the skipped totals match what would have been released.
                skipped += (int) Math.round(pulse.duration * pulse.y);
            }
        }
        d_currPulseIx = entryIx;

        d_releaseTimes = Collections.emptyList();
        d_prevReleaseIx = -1;

        if (d_currPulseIx < 0) {
            return skipped;
        }

        ImpulseFunction1d.Pulse pulse = function.entries.get(entryIx);
        // Example: a 10 s pulse at 0.25 occs/s rounds to 3 occupants, which get uniform times
        // inside the pulse. A pulse that rounds to 0 releases nobody.
        int numOccs = (int) Math.round(pulse.duration * pulse.y);
        if (numOccs == 0) {
            return skipped;
        }

        d_releaseTimes = new ArrayList<>(numOccs);
        for (int m = 0; m < numOccs; m++) {
            d_releaseTimes.add(pulse.x + d_random.nextDouble() * pulse.duration);
        }
        // The binary search in releaseOccs needs these times sorted.
        Collections.sort(d_releaseTimes);

        return skipped;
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
        jobj.put("type", "randomized");
        jobj.put("function", distIndex.applyAsInt(function));
        jobj.put("seed", occSourceSeed);
        return jobj;
    }

    /**
     * The function at the given index must be an ImpulseFunction1d, or the cast throws.
     */
    public static RandomizedOccSourceFlowrate fromJson(JSONObject jobj, IntFunction<IFunction1d> functions) throws Exception {
        Object type = jobj.get("type");
        if (!type.equals("randomized")) {
            throw new Exception();
        }

        ImpulseFunction1d func = (ImpulseFunction1d) functions.apply(JsonUtil.getInt(jobj, "function"));
        long seed = JsonUtil.getLong(jobj, "seed");

        return new RandomizedOccSourceFlowrate(func, seed);
    }

}
