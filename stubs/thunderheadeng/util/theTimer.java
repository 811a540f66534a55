// Small replacement of the vendor class thunderheadeng.util.theTimer, written from its callers.
package thunderheadeng.util;

/** A wall-clock stopwatch in seconds. */
public class theTimer {
    private long d_start = System.nanoTime();

    public theTimer() {
    }

    /** Starts again from zero. */
    public void reset() {
        d_start = System.nanoTime();
    }

    /** The seconds since the start. */
    public double curr() {
        return (System.nanoTime() - d_start) * 1e-9;
    }

    @Override
    public String toString() {
        return String.format("%.3f s", curr());
    }
}
