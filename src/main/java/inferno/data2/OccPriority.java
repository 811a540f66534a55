package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * An occupant's priority packed into one double: the priority level times {@link #LEVEL_SCALE},
 * plus a tie-break value in [0, 1), plus {@link #RAISED} while the occupant's priority is raised
 * locally (for example while it takes a free pass). Higher values have priority.
 */
public final class OccPriority
{
    private OccPriority() {}

    /**
     * The tie-break (below 1) plus RAISED (2) stays below 3 < 4, so a raised priority never
     * reaches the next level.
     */
    static final double LEVEL_SCALE = 4;
    static final double RAISED = 2;

    /** The priority of the given level, ties broken by resolve (from 0 to 1). */
    public static double init(int level, double resolve)
    {
        // Scaling by 0.999999 keeps resolve 1 below 1. Example: level 2, resolve 0.5 gives 8.5;
        // raised, 10.5, still level 2.
        double r = Math.max(0, Math.min(1, resolve)) * 0.999999;
        return level * LEVEL_SCALE + r;
    }

    public static int getLevel(double priority)
    {
        // Floor rather than a cast, so negative levels work: level -1, resolve 0.5 gives -3.5, and
        // floor(-0.875) = -1.
        return (int) Math.floor(priority / LEVEL_SCALE);
    }

    private static double offset(double priority)
    {
        return priority - getLevel(priority) * LEVEL_SCALE;
    }

    /** True if the priority is raised locally. */
    public static boolean isLocallyHighest(double priority)
    {
        return offset(priority) >= RAISED;
    }

    /** The priority raised locally (above all others of its level). */
    public static double raise(double priority)
    {
        // Raising twice adds RAISED only once.
        return isLocallyHighest(priority) ? priority : priority + RAISED;
    }

    /** The priority without a local raise. */
    public static double lower(double priority)
    {
        // Lowering an unraised priority leaves it as it is.
        return isLocallyHighest(priority) ? priority - RAISED : priority;
    }

    /** Compares the levels only. */
    public static int compareLevels(double p1, double p2)
    {
        return Integer.compare(getLevel(p1), getLevel(p2));
    }

    /** Compares everything, ties broken as well; equal only for equal values. */
    public static int compareStrict(double p1, double p2)
    {
        return Double.compare(p1, p2);
    }

    /**
     * Compares two agents' priorities: by level first; within a level, a raised priority wins
     * over the agents that its raised priority filter accepts. Positive if agent 1 has priority.
     */
    public static int compare(OccAgent a1, double p1, Predicate<OccAgent> raisedFilter1,
            OccAgent a2, double p2, Predicate<OccAgent> raisedFilter2)
    {
        int comp = compareLevels(p1, p2);
        if (comp != 0) return comp;
        // A null filter means the raise applies against every agent.
        boolean r1 = isLocallyHighest(p1) && (raisedFilter1 == null || raisedFilter1.test(a2));
        boolean r2 = isLocallyHighest(p2) && (raisedFilter2 == null || raisedFilter2.test(a1));
        // If both or neither are raised, the agents tie; the tie-break values are not used here.
        if (r1 != r2) return r1 ? 1 : -1;
        return 0;
    }
}
