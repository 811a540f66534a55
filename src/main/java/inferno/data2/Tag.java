/*
 * Tracks which occupants currently carry a named tag and how long each has carried it in total.
 * tag and untag add or remove an occupant ID in the active set. Only when membership actually
 * changes do they update that ID's Info record of last tag time, last untag time and accumulated
 * tagged time. Info records remain after untagging, so history can be queried for occupants no
 * longer tagged.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Tag implements Serializable
{
        static final long serialVersionUID = 1L;

    public static enum Options
    {
        PREDEFINED, CLEARABLE;
    }

    public static final EnumSet<Options> NO_OPTIONS = EnumSet.noneOf(Options.class);

    public final String name, desc;
    public final EnumSet<Options> options;

    private final Set<Integer> d_occCounts; //Current state - list of active IDs
    private final Map<Integer, Info> d_stats; //IDs of things that aren't tagged get entries anyway

    /**
     * The predefined and clearable flags become the matching options of the tag.
     */
    public Tag(String name, String desc, boolean predefined, boolean clearable)
    {
        this(name, desc, toOptions(predefined, clearable));
    }

    private static EnumSet<Options> toOptions(boolean predefined, boolean clearable)
    {
        EnumSet<Options> o = EnumSet.noneOf(Options.class);
        if (predefined) o.add(Options.PREDEFINED);
        if (clearable) o.add(Options.CLEARABLE);
        return o;
    }

    public Tag(String name, String desc, EnumSet<Options> options)
    {
        this.name = name;
        this.desc = desc;
        this.options = options;
        d_occCounts = new LinkedHashSet<>(); //Maintain insertion order
        d_stats = new HashMap<>();
    }

    @Override
    public String toString() { return name; }

    public boolean isPredefined()
    {
        return options.contains(Options.PREDEFINED);
    }

    public void tag(double t, OccAgent agent)       { tag(t, agent.getOcc()); }
    /**
     * Locks on the tag. Tagging an ID that is already tagged is ignored, so the start time of the
     * current stretch is kept.
     */
    public synchronized void tag(double t, Occupant agent)
    {
        if (d_occCounts.add(agent.id))
        {
            Info stats = d_stats.computeIfAbsent(agent.id, s_newStats);
            // Infinity marks an Info that has never been tagged; otherwise the later of the old
            // and new times is kept.
            if (Double.isInfinite(stats.tLastTagged))
                stats.tLastTagged = t;
            else
                stats.tLastTagged = Math.max(t, stats.tLastTagged);
        }
    }

    public void untag(double t, OccAgent agent)     { untag(t, agent.getOcc()); }
    public synchronized void untag(double t, Occupant agent)
    {
        if (d_occCounts.remove(agent.id))
        {
            Info stats = d_stats.computeIfAbsent(agent.id, s_newStats);
            stats.tLastUntagged = Math.max(t, stats.tLastUntagged);
            assert(stats.tLastTagged <= stats.tLastUntagged);
            // An occupant tagged at 2 and untagged at 5 adds 3 to tAccum.
            stats.tAccum += stats.tLastUntagged - stats.tLastTagged;
        }
    }

    public boolean isTagged(OccAgent agent) { return isTagged(agent.getOcc()); }
    public boolean isTagged(Occupant agent)             { return d_occCounts.contains(agent.id); }

    public int getTaggedCount()             { return d_occCounts.size(); }

    /**
     * NOTE: This set should be treated as if it was unmodifiable.
     */
    public Set<Integer> getTaggedAgents()   { return d_occCounts; }

    public Info getInfo(OccAgent agent) { return getInfo(agent.getOcc()); }
    /**
     * Unknown IDs get one shared Info whose infinite tLastTagged makes isTagged false and leaves
     * getTAccum at zero.
     */
    public Info getInfo(Occupant agent)             { return d_stats.getOrDefault(agent.getId(), s_emptyStats); }

    public boolean getAnyWereEverTagged()   { return d_stats.values().stream().anyMatch(s -> Double.isFinite(s.tLastTagged)); }
    /**
     * An untag counts only if its time is non-zero, since zero is the starting value.
     */
    public boolean getAnyWereEverUntagged() { return d_stats.values().stream().anyMatch(s -> (s.tLastUntagged != 0d)); }

    private static final Function<Integer, Info> s_newStats = (key -> new Info());
    private static final Info s_emptyStats = new Info();

    public static class Info implements Serializable
{
        static final long serialVersionUID = 1L;

        /**
         * POSITIVE_INFINITY and 0 are the never-tagged and never-untagged starting values that
         * isTagged and the Tag methods test for.
         */
        public double tLastTagged = Double.POSITIVE_INFINITY, tLastUntagged = 0d;
        private double tAccum = 0d;

        /**
         * Adds the still-open stretch while tagged: with tAccum 3 and a retag at 7, currTime 10
         * gives 6.
         */
        public double getTAccum(double currTime)
        {
            double t = tAccum;
            if (isTagged())
                t += currTime - tLastTagged;
            return t;
        }

        public boolean isTagged()
        {
            // Tagged means a finite tag time later than the last untag. The case where both are
            // zero covers an occupant tagged at time 0 and never untagged.
            return Double.isFinite(tLastTagged)
                        && ((tLastTagged == 0d && tLastUntagged == 0d) || (tLastTagged > tLastUntagged));
        }
    }
}
