package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Iterator;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Recent speeds of an occupant along its path, sampled at most frequency times a second and
 * kept for maxTime seconds, for time-averaged speeds.
 */
public class PathSpeedHistory implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final double d_maxTime;
    private final double d_recordInterval;
    /** Pairs of time and speed, oldest first. */
    private final ArrayDeque<double[]> d_samples = new ArrayDeque<>();

    public PathSpeedHistory(double maxTime, double frequency)
    {
        d_maxTime = maxTime;
        // Frequency 0 or below records every sample.
        d_recordInterval = frequency > 0 ? 1.0 / frequency : 0;
    }

    /** Records the speed at the given time; skipped if the last sample is less than 1/frequency old. */
    public void record(double time, double speed)
    {
        double[] last = d_samples.peekLast();
        // A time earlier than the last sample is also skipped, so samples stay in time order.
        if (last != null && time - last[0] < d_recordInterval) return;
        d_samples.addLast(new double[] { time, speed });
        // keep one sample older than the window, since it holds until the next sample
        while (d_samples.size() > 2 && secondOldestTime() <= time - d_maxTime)
            d_samples.removeFirst();
    }

    private double secondOldestTime()
    {
        Iterator<double[]> it = d_samples.iterator();
        // Only called while there are more than two samples, so both next calls succeed.
        it.next();
        return it.next()[0];
    }

    /**
     * Records the agent's speed along its path: the part of its velocity along its seek curve,
     * or the whole speed when it has no seek direction.
     */
    public void record(double time, OccAgent agent, Vector3d vel)
    {
        double speed = vel.length();
        IParametric3D curve = agent.getSeekCurve();
        if (curve != null)
        {
            // The tangent at parameter 0 of the seek curve is taken as the path direction.
            Vector3d tan = curve.getTangent(0.0);
            double len = tan == null ? 0 : tan.length();
            // Moving against the path counts as speed 0, not negative.
            if (len > 0) speed = Math.max(0, vel.dot(tan) / len);
        }
        record(time, speed);
    }

    /**
     * The time-weighted average speed over the period from now - period to now; each sample
     * holds until the next one. With no samples, 0.
     */
    public double getAverage(double now, double period)
    {
        if (d_samples.isEmpty()) return 0;
        double start = now - period;
        // A period of 0 or below gives the latest speed.
        if (period <= 0) return d_samples.peekLast()[1];
        double sum = 0, covered = 0;
        double[] prev = null;
        for (double[] s : d_samples)
        {
            if (prev != null)
            {
                double len = overlap(prev[0], s[0], start, now);
                sum += prev[1] * len;
                covered += len;
            }
            prev = s;
        }
        // The last sample holds from its time up to now.
        double lastLen = overlap(prev[0], now, start, now);
        sum += prev[1] * lastLen;
        covered += lastLen;
        // When no sample overlaps the window, the latest speed is returned. Example: samples (0,
        // 1) and (2, 3), now 4, period 4: (1*2 + 3*2) / 4 = 2.
        return covered > 0 ? sum / covered : prev[1];
    }

    private static double overlap(double a, double b, double from, double to)
    {
        return Math.max(0, Math.min(b, to) - Math.max(a, from));
    }
}
