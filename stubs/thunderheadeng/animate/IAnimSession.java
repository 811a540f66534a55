// Small replacement of the vendor class thunderheadeng.animate.IAnimSession, written from its callers.
package thunderheadeng.animate;

import thunderheadeng.util.IPropertySet;

/** The state of an animation: its time range, current time and whether it plays. */
public interface IAnimSession extends IPropertySet {
    enum State {
        PLAYING, PAUSED
    }

    /** First and last time, in seconds. */
    Prop<double[]> TIME_RANGE = new Prop<>("IAnimSession.TIME_RANGE", new double[] { 0, 0 });
    /** Current time, in seconds. */
    Prop<Double> TIME = new Prop<>("IAnimSession.TIME", 0.0);
    Prop<State> STATE = new Prop<>("IAnimSession.STATE", State.PAUSED);
    /** Animation seconds per real second. */
    Prop<Double> SPEED = new Prop<>("IAnimSession.SPEED", 1.0);
}
