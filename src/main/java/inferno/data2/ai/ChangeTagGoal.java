package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Consumer;

import thunderheadeng.util.Sets;
import thunderheadeng.util.TriConsumer;

/**
 * Idle goal to add or remove tags on the agent.
 */
public class ChangeTagGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public final Collection<Tag> tags;
    public final Op operator;

    /**
     * The change to perform. Binds a method to apply the change to the target tag
     */
    public enum Op {
        TAG((kb, tag, agent) ->
                tag.tag(kb.getCurrentSimTime(), agent)),
        UNTAG((kb, tag, agent) ->
                tag.untag(kb.getCurrentSimTime(), agent));

        public final TriConsumer<KB, Tag, OccAgent> func;

        private Op(TriConsumer<KB, Tag, OccAgent> func) {
            this.func = func;
        }
    }

    /**
     * Create a goal to change the inclusion of the given tags.
     *
     * @param operator The change to apply to their inclusion. {@link Op#TAG} to tag,
     *                 {@link Op#UNTAG} to untag.
     * @param tags     The tags over which the operation occurs
     */
    public ChangeTagGoal(Op operator, Tag... tags) {
        // Duplicate tags in the varargs collapse into one entry here, so each tag is applied at
        // most once.
        this(operator, Sets.fromArrayLHS(tags));
    }

    /**
     * Same as {@link #ChangeTagGoal(Op, Tag...)} but using a collection.
     */
    public ChangeTagGoal(Op operator, Collection<Tag> tags) {
        this.tags = tags;
        this.operator = operator;
    }

    /**
     * Helpful shorthand method to create a ChangeTagGoal for adding the stated tags
     */
    public static ChangeTagGoal tag(Tag... tags) {
        return new ChangeTagGoal(Op.TAG, tags);
    }

    /**
     * Helpful shorthand method to create a ChangeTagGoal for removing the stated tags
     */
    public static ChangeTagGoal untag(Tag... tags) {
        return new ChangeTagGoal(Op.UNTAG, tags);
    }

    @Override
    public boolean equals(Object obj) {
        // Tags are compared as sets, so the order of the tags does not affect equality.
        return obj == this
                || (obj instanceof ChangeTagGoal
                && ((ChangeTagGoal) obj).operator.equals(operator)
                && GoalUtil.setsEqual(((ChangeTagGoal) obj).tags, tags));
    }

    @Override
    public int hashCode() {
        // The hash matches equals by combining the operator with an order-independent set hash of
        // the tags.
        return 0x12398fa
                ^ operator.hashCode()
                + GoalUtil.setHashCode(tags);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    /**
     * Only a tag operation
     */
    public void getTagRefs(Consumer<? super Tag> tags) {
        // An UNTAG goal reports no tag references because it only removes tags and never adds any.
        if (operator == Op.TAG) {
            // only reference if we are an add op
            this.tags.forEach(tags);
        }
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new ChangeTagGoal.Instance(this);
    }

    public static class Instance implements IImmediateGoalInstance {
        static final long serialVersionUID = 1L;

        private ChangeTagGoal changeTagGoal;

        public Instance(ChangeTagGoal changeTagGoal) {
            this.changeTagGoal = changeTagGoal;
        }

        @Override
        public IIdleGoal getGoal() {
            return changeTagGoal;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            // apply the goals tagging or detagging in every tag
            for (Tag tag : changeTagGoal.tags) {
                // Tags are changed when the immediate instance ends, each stamped with the current
                // sim time. An empty collection changes nothing.
                changeTagGoal.operator.func.accept(kb, tag, occ);
            }
            // done
            return null;
        }

    }
}
