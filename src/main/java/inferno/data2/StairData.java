package inferno.data2;

import java.io.Serializable;

/**
 * The step size of a stair: rise and tread (going) of a step, in meters.
 */
public class StairData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final double rise;
    public final double tread;
    /** rise / tread */
    public final double slope;

    public StairData(double rise, double tread)
    {
        this.rise = rise;
        this.tread = tread;
        // A zero tread gives slope 0 instead of infinity or NaN; rise 0.18 with tread 0.28 gives
        // about 0.643.
        this.slope = tread == 0 ? 0 : rise / tread;
    }

    @Override
    public String toString()
    {
        return "StairData[rise=" + rise + ", tread=" + tread + "]";
    }
}
