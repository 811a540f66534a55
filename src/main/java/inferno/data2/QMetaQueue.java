package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.stat.IUrn;

/**
 * A queue made of other queues. An occupant entering it is handed to one of its children, chosen
 * by the balancing type; {@link QBaseQueue} is the queue with its own paths and services.
 */
public class QMetaQueue implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** How a queue chooses among its paths (or children). */
    public static enum QBalancingType
    {
        /** The path with the shortest estimated wait. */
        TIME("auto"),
        /** A path drawn from a distribution. */
        PROBABILITY("dist"),
        /** The path that accepts the occupant's profile. */
        PROFILE("profile");

        /** The name used in input files. */
        public final String type;

        private QBalancingType(String type)
        {
            this.type = type;
        }

        /** The type written as s (its name in input files or its enum name), TIME if unknown. */
        public static QBalancingType getTypeForString(String s)
        {
            // Matching ignores case and accepts either form, so "dist" and "PROBABILITY" both give
            // PROBABILITY.
            for (QBalancingType t : values())
                if (t.type.equalsIgnoreCase(s) || t.name().equalsIgnoreCase(s)) return t;
            // Unknown text and null both fall through to TIME.
            return TIME;
        }
    }

    /** The queue path chosen for an occupant, and who it follows there. */
    public static class ProcessOption implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** True while the group leader is not yet decided, so the choice may still change. */
        public final boolean temporary;
        /** The group leader the occupant follows, or null. */
        public final OccAgent leader;
        /** The chosen path, or null if none is chosen yet. */
        public final QPath chosenQ;
        /** The queue that holds the chosen path. */
        public final QBaseQueue parentQ;
        /** Estimated wait in seconds. */
        public final double waitTime;

        public ProcessOption(boolean temporary, OccAgent leader, QPath chosenQ, double waitTime)
        {
            this.temporary = temporary;
            this.leader = leader;
            this.chosenQ = chosenQ;
            // parentQ is null exactly when no path is chosen.
            this.parentQ = chosenQ != null ? chosenQ.getParentQueue() : null;
            this.waitTime = waitTime;
        }
    }

    private final QBalancingType d_balancingType;
    private final IUrn<Integer> d_distributionUrn;
    private final List<QMetaQueue> d_children = new ArrayList<>();
    private QMetaQueue d_parent;

    public QMetaQueue(QBalancingType bType, IUrn<Integer> sortUrn)
    {
        d_balancingType = bType;
        d_distributionUrn = sortUrn;
    }

    public QBalancingType getBalancingType()
    {
        return d_balancingType;
    }

    /** The distribution that picks a path or child for PROBABILITY balancing, or null. */
    public IUrn<Integer> getDistributionUrn()
    {
        return d_distributionUrn;
    }

    public List<QMetaQueue> getChildren()
    {
        return d_children;
    }

    public void addChild(QMetaQueue child)
    {
        d_children.add(child);
    }

    public void addChildren(Set<? extends QMetaQueue> children)
    {
        d_children.addAll(children);
    }

    public QMetaQueue getParent()
    {
        return d_parent;
    }

    public void setParent(QMetaQueue parent)
    {
        d_parent = parent;
    }

    /**
     * The queue unit occupants go on to after this one. The input names no chains of units, so
     * every queue is the last of its chain: null.
     */
    public QMetaQueue getNext()
    {
        return null;
    }

    /** The number of paths of all the queues below this one. */
    public int getNumPaths()
    {
        // Only children are counted, so a queue with no children reports 0.
        int num = 0;
        for (QMetaQueue child : d_children)
            num += child.getNumPaths();
        return num;
    }

    /** The sim time at which the occupant chooses its queue: at once. */
    public double getProcessTime(KB kb, OccAgent occ)
    {
        return kb.getCurrentSimTime();
    }

    /**
     * Chooses a path for the occupant among the children: the one with the shortest wait
     * (TIME), or the child drawn from the distribution (PROBABILITY). Returns null if no child
     * can take the occupant.
     */
    public ProcessOption processOccupant(KB kb, OccAgent occ)
    {
        // With no children there is nothing to choose.
        if (d_children.isEmpty()) return null;
        if (d_balancingType == QBalancingType.PROBABILITY && d_distributionUrn != null)
        {
            // The constant is the seed argument of this draw; changing it changes which child each
            // occupant is sent to.
            Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 6146513718254347239L);
            int ix = d_distributionUrn.getValue(rnd);
            // An index outside the children, such as 3 with three children, rejects the occupant
            // rather than trying another child.
            if (ix < 0 || ix >= d_children.size()) return null;
            // The drawn child alone decides; if it returns null, the siblings are not asked.
            return d_children.get(ix).processOccupant(kb, occ);
        }
        // TIME, PROFILE, and PROBABILITY without a distribution all ask every child.
        ProcessOption best = null;
        for (QMetaQueue child : d_children)
        {
            ProcessOption option = child.processOccupant(kb, occ);
            if (option == null) continue;
            // Any option beats none, and one with a path beats one without. Among those with paths
            // a strictly shorter wait wins, so with waits 12, 8, 8 the second child is kept.
            if (best == null || (best.chosenQ == null && option.chosenQ != null)
                    || (option.chosenQ != null && option.waitTime < best.waitTime))
                best = option;
        }
        return best;
    }
}
