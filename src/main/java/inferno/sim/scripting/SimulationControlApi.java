/*
 * Holds the callbacks that scripts register through v1 and runs them when asked, in registration
 * order, with update callbacks receiving the KB's current simulation time.
 */
package inferno.sim.scripting;

import inferno.sim.KB;

import java.util.ArrayList;
import java.util.List;

public class SimulationControlApi {
    public final ApiV1 v1;
    private KB d_kb;
    private List<OnUpdateFunc> d_onUpdateCallbacks;
    private List<OnExitFunc> d_onExitCallbacks;

    public SimulationControlApi(KB kb) {
        d_kb = kb;
        d_onUpdateCallbacks = new ArrayList<>();
        d_onExitCallbacks = new ArrayList<>();
        v1 = new ApiV1();
    }

    public void invokeCallbacksOnExit() {
        for (OnExitFunc f : d_onExitCallbacks) {
            // A RuntimeException from one callback is printed and the loop goes on, so one failing
            // script callback does not stop the others or the caller.
            try {
                f.onExit();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void invokeCallbacksOnUpdate() {
        for (OnUpdateFunc f : d_onUpdateCallbacks) {
            try {
                f.onUpdate(d_kb.getCurrentSimTime());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @FunctionalInterface
    public interface OnUpdateFunc {
        void onUpdate(double stime /*s*/);
    }

    @FunctionalInterface
    public interface OnExitFunc {
        void onExit();
    }

    public class ApiV1 {

        /**
         * Nothing removes or deduplicates entries, so registering the same callback twice runs it
         * twice.
         */
        public void onUpdate(OnUpdateFunc callback) {
            d_onUpdateCallbacks.add(callback);
        }

        public void onExit(OnExitFunc callback) {
            d_onExitCallbacks.add(callback);
        }
    }

}
