package inferno.sim.occsource;

import inferno.data2.value.IFunction1d;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

/**
 * Continuous occupant source flowrate that works by integrating from previous time calls to the current one and rounding that off.
 */
public class AUCOccSourceFlowrate implements IOccSourceFlowrate, Serializable {
    private static final long serialVersionUID = 1L;

    //// INPUT DATA ===========================================================

    /** Flowrate function of the source. */
    public final IFunction1d flowrateFunc;

    /** Total number of released occupants so far */
    private int d_numReleasedOccs = 0;

    public AUCOccSourceFlowrate(IFunction1d flowrate) {
        flowrateFunc = flowrate;
    }

    @Override
    public int releaseOccs(KB kb, double dt) {
        double currentSimTime = kb.getCurrentSimTime();

        // Calculate how many new occupants need to be released. d_numReleasedOccs is what we released
        // previously, so (total released after dt) - (total released previously) = (number to release now).
        int toRelease = (int) Math.round(flowrateFunc.getAUC(0, currentSimTime + dt) - d_numReleasedOccs);

        // Keeping the running total lets rounding error carry into the next call instead of piling
        // up. Example: a steady 0.4 occs/s gives totals 0.4, 0.8 and 1.2, which round to 0, 1 and
        // 1, so the calls release 0, 1 and 0.
        d_numReleasedOccs += toRelease;

        return toRelease;
    }

    @Override
    public int getMaxCount(double maxTime) {
        // The total is rounded once over the whole range. The sum of releaseOccs results up to
        // maxTime can differ from it by rounding.
        return (int) Math.round(flowrateFunc.getAUC(0, maxTime));
    }

    @Override
    public boolean isFlowing(KB kb) {
        return flowrateFunc.get(kb.getCurrentSimTime()) > 0;
    }

    @Override
    public double getEndTime(KB kb) {
        return flowrateFunc.getEndX();
    }

    @Override
    public void getFunctions(Consumer<? super IFunction1d> functions) {
        functions.accept(flowrateFunc);
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject toJson(ToIntFunction<IFunction1d> distIndex) {
        JSONObject jobj = new JSONObject();
        jobj.put("type", "auc");
        jobj.put("function", distIndex.applyAsInt(flowrateFunc));
        return jobj;
    }

    /**
     * Throws if "type" is not "auc". A missing "type" key gives a NullPointerException instead.
     */
    public static AUCOccSourceFlowrate fromJson(JSONObject jobj, IntFunction<IFunction1d> functions) throws Exception {
        Object type = jobj.get("type");
        if (!type.equals("auc")) {
            throw new Exception();
        }

        IFunction1d func = functions.apply(JsonUtil.getInt(jobj, "function"));

        return new AUCOccSourceFlowrate(func);
    }

}
