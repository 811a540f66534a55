// Small replacement of the vendor class thunderheadeng.util.filters.EQBiquadFilter, written from its callers.
package thunderheadeng.util.filters;

/** A second-order (biquad) IIR filter, direct form I, with the usual audio EQ coefficients. */
public class EQBiquadFilter {
    private final double d_b0, d_b1, d_b2, d_a1, d_a2;
    private double d_x1, d_x2, d_y1, d_y2;

    public EQBiquadFilter(double b0, double b1, double b2, double a0, double a1, double a2) {
        d_b0 = b0 / a0;
        d_b1 = b1 / a0;
        d_b2 = b2 / a0;
        d_a1 = a1 / a0;
        d_a2 = a2 / a0;
    }

    /**
     * A low-pass filter with cutoff f0 at sample rate fs and quality q, its state set as if the
     * input had always been the initial value.
     */
    public static EQBiquadFilter lfp(double f0, double fs, double q, double initial) {
        double w0 = 2 * Math.PI * f0 / fs;
        double cos = Math.cos(w0), alpha = Math.sin(w0) / (2 * q);
        EQBiquadFilter f = new EQBiquadFilter((1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
        f.d_x1 = f.d_x2 = f.d_y1 = f.d_y2 = initial;
        return f;
    }

    /** Filters the next input sample. */
    public double filter(double x) {
        double y = d_b0 * x + d_b1 * d_x1 + d_b2 * d_x2 - d_a1 * d_y1 - d_a2 * d_y2;
        d_x2 = d_x1;
        d_x1 = x;
        d_y2 = d_y1;
        d_y1 = y;
        return y;
    }
}
