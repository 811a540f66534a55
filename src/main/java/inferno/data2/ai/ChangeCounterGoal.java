/*
 * An immediate idle goal that changes a shared Counter by applying a BigDecimal operator to it.
 * begin hands back an Instance whose steering behavior keeps the agent's current velocity through
 * MaintainVel and carries a ChangeCounterOp as its post-op. That op calls counter.apply(operator).
 * Goals compare and hash by their counter and operator.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.UnaryOperator;

/**
 * Idle goal to change the value of a counter.
 */
public class ChangeCounterGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public final Counter counter;
    public final UnaryOperator<BigDecimal> operator;

    public ChangeCounterGoal(Counter counter, UnaryOperator<BigDecimal> operator) {
        this.counter = counter;
        this.operator = operator;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this
                || (obj instanceof ChangeCounterGoal
                && ((ChangeCounterGoal) obj).counter.equals(counter)
                && ((ChangeCounterGoal) obj).operator.equals(operator));
    }

    @Override
    public int hashCode() {
        // Because + binds tighter than ^, this evaluates as the constant XOR (counter hash plus
        // operator hash).
        return 0x12398fa
                ^ counter.hashCode()
                + operator.hashCode();
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new ChangeCounterGoal.Instance(this);
    }

    /**
     * Holds the goal itself rather than copies of its fields, so the counter and operator are read
     * from the goal when the op is accepted.
     */
    private static class ChangeCounterOp implements Steer.IPostOp {
        private static final long serialVersionUID = 1L;

        public final ChangeCounterGoal goal;

        public ChangeCounterOp(ChangeCounterGoal goal) {
            this.goal = goal;
        }

        @Override
        public void accept(KB kb, OccAgent agent) {
            goal.counter.apply(goal.operator);
        }
    }

    public static class Instance implements IImmediateGoalInstance {
        static final long serialVersionUID = 1L;

        private ChangeCounterGoal changeCounterGoal;

        public Instance(ChangeCounterGoal changeCounterGoal) {
            this.changeCounterGoal = changeCounterGoal;
        }

        @Override
        public IIdleGoal getGoal() {
            return changeCounterGoal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // MaintainVel lets the agent keep moving at its current velocity, while the counter
            // change rides along as the post-op.
            return new PostOpSteeringBehavior(
                    new MaintainVel(),
                    new ChangeCounterOp(changeCounterGoal)
            );
        }

    }
}
