// Small replacement of the vendor class thunderheadeng.util.stat.ProbabilityDistributions, written from its callers.
package thunderheadeng.util.stat;

import java.util.Random;

/** Random draws from the common distributions. */
public class ProbabilityDistributions {
    private static final int MAX_TRIES = 1000;

    /**
     * The delay to the next arrival of a Poisson process with the rate (arrivals per unit time),
     * from a uniform draw in [0, 1).
     */
    public static double nextPoissonInterarrivalDelay(double rate, double uniform) {
        if (rate <= 0)
            return Double.POSITIVE_INFINITY;
        return -Math.log(1.0 - uniform) / rate;
    }

    /** A normal draw limited to [min, max] by drawing again (the bounds after many misses). */
    public static double nextTruncatedNormal(Random rand, double mean, double stdDev, double min, double max) {
        if (stdDev <= 0 || min >= max)
            return clamp(mean, min, max);
        for (int i = 0; i < MAX_TRIES; i++) {
            double v = mean + stdDev * rand.nextGaussian();
            if (v >= min && v <= max)
                return v;
        }
        return clamp(mean, min, max);
    }

    /**
     * A log-normal draw whose values have the mean and standard deviation, limited to [min, max] by
     * drawing again (the bounds after many misses).
     */
    public static double nextTruncatedLogNormal(Random rand, double mean, double stdDev, double min, double max) {
        if (stdDev <= 0 || mean <= 0 || min >= max)
            return clamp(mean, min, max);
        double sigma2 = Math.log(1 + (stdDev * stdDev) / (mean * mean));
        double mu = Math.log(mean) - sigma2 / 2;
        double sigma = Math.sqrt(sigma2);
        for (int i = 0; i < MAX_TRIES; i++) {
            double v = Math.exp(mu + sigma * rand.nextGaussian());
            if (v >= min && v <= max)
                return v;
        }
        return clamp(mean, min, max);
    }

    private static double clamp(double v, double min, double max) {
        if (min > max)
            return v;
        return Math.max(min, Math.min(max, v));
    }
}
