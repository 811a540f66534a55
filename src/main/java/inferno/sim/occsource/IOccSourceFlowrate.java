package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.sim.KB;

import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

/**
 * Spec for objects that calculate how many occupants should be created in each timestep from
 * a given occupant source.
 */
public interface IOccSourceFlowrate {
    /** Returns the number of occupants to release over the next timestep of length dt. */
    int releaseOccs(KB kb, double dt);

    /** Maximum number of occupants this source releases up to the given time. */
    int getMaxCount(double maxTime);

    /** Whether this source is currently releasing any new occupants. */
    boolean isFlowing(KB kb);

    /** Returns the last time at which this source will release any new occupants. */
    double getEndTime(KB kb);
    
    /** Returns any functions this source uses for calculating occ source flowrate. */
    void getFunctions(Consumer<? super IFunction1d> functions);

    /**
     * Saves this occupant source flowrate to JSON.
     * @param distIndex function to convert distribution functions into integer indexes for
     * saving them to JSON
     * @return JSON object
     */
    @SuppressWarnings("unchecked")
    JSONObject toJson(ToIntFunction<IFunction1d> distIndex);
}
