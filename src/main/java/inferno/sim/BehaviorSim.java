/*
 * Holds a named, colored list of goals and walks the graph of behaviors that its
 * ChangeBehaviorGoal goals can switch to. The reference and profile queries recurse through that
 * graph with a visited set, so a behavior reached twice or through a cycle is handled once.
 * deepFlatten walks the same graph with an explicit stack and can begin collecting at a chosen
 * behavior and goal index. BehaviorInProgress pairs a behavior with a goal index to mark a
 * position inside it.
 */
package inferno.sim;

import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class BehaviorSim implements Serializable , Iterable<IGoal> {
  static final long serialVersionUID = 1L;
  /**
   * The list is held by reference, not copied, both here and in initGoals, so callers share it
   * with this behavior.
   */
  public List<IGoal> goals;
  public final String name;
  public final Color color;

  public BehaviorSim(String name, Color color, List<IGoal> goals) {
    this.name = name;
    this.goals = goals;
    this.color = color;
  }

  public void initGoals(List<IGoal> goals) {
    this.goals = goals;
   }

  /**
   * A fresh ArrayList, so later changes to the goals list and to the returned list don't affect
   * each other; the goal objects themselves are shared.
   */
  public List<IGoal> copyGoals() {   // goals will change, so need a default copy
    return new ArrayList<>(goals);
  }

  public IGoal get(int ix) {  // goals will change (modify), so no iterator
    return goals.get(ix);
  }

  public boolean isEmpty() {
    return goals.isEmpty();
  }

  public int size() {
    return goals.size();
  }

  @Override
  public Iterator<IGoal> iterator() {
    return goals.iterator();
  }

  @Override
  public String toString() {
    return String.format("%s: %s", name, goals.toString());
  }

  /////////////////////////////////////////////////////////////////////////////
  /// Uses

  public Set<BehaviorSim> getReferencedBehaviors() {
    // Insertion-ordered identity set: behaviors come out in discovery order, and distinct
    // behaviors that compare equal are kept apart.
    Set<BehaviorSim> result = new LinkedIdentityHashSet();
    getReferencedBehaviors(result);
    return result;
  }

  /**
   * Depth-first: each target is added before its own targets are visited, so a parent precedes the
   * behaviors it leads to, and the contains check ends cycles. This behavior appears in the set
   * only if some reachable goal targets it back.
   */
  public void getReferencedBehaviors(Set<BehaviorSim> allUsedBehaviors) {
    for (IGoal goal : goals) {
      if (goal instanceof ChangeBehaviorGoal) {
        for (BehaviorSim b : ((ChangeBehaviorGoal)goal).getAllTargetBehaviors()) {
          if (allUsedBehaviors.contains(b)) continue;
          allUsedBehaviors.add(b); // put parent first
          b.getReferencedBehaviors(allUsedBehaviors);
        }
      }
    }
  }

  public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, Consumer<? super OccProfileSim> allUsedProfiles) {
    // The same visited set is handed to every goal, so a behavior reached again through a goal
    // returns here at once instead of recursing forever.
    if (!visitedBehaviors.add(this)) return; // has been visited
    for (IGoal goal : goals) {
      goal.getReferencedProfiles(visitedBehaviors, allUsedProfiles);
    }
  }

  public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
    if (!visitedBehaviors.add(this)) return; // has been visited
    for (IGoal goal : goals) {
      goal.getFutureProfileValues(visitedBehaviors, prop, result);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  /// General utilities

  public <T extends IGoal> Collection<T> deepFlatten(Class<T> type) {
    // Starts at this behavior with index 0, so collecting begins on the first pop and covers every
    // reachable behavior.
    return deepFlatten(type, this, 0, Predicates.alwaysTrue(), false);
  }

  public Collection<IGoal> deepFlatten() {
    return deepFlatten(IGoal.class);
  }

  public <T extends IGoal> boolean deepContainsAny(Class<T> type) {
    // findAny stops at the first match, so only whether the result is empty matters.
    return !deepFlatten(type, this, 0, Predicates.<T>alwaysTrue(), true).isEmpty();
  }

  /**
   * Stack entry: siblings is the whole target set of the ChangeBehaviorGoal that queued this
   * behavior, and parent is the entry that queued it, so the chain up to the root lists the
   * alternatives passed over on the way here.
   */
  private static class Node {
    public final BehaviorSim behavior;
    public final Set<BehaviorSim> siblings;
    public final Node parent;
    public Node(BehaviorSim behavior, Set<BehaviorSim> siblings, Node parent) {
      this.behavior = behavior;
      this.siblings = siblings;
      this.parent = parent;
    }
  }

  /**
   * Collects goals of the given type that pass the filter, in order of discovery. The walk starts
   * at this behavior, but nothing is collected until startingBehavior is popped, and within it
   * only from startingGoalIndex. For example, if this behavior switches to {B, C} and
   * startingBehavior is B with index 2, then B's goals 0 and 1 are skipped, C is closed when B is
   * reached, and everything reachable from B is then collected from goal 0.
   */
  public <T extends IGoal> Collection<T> deepFlatten(Class<T> type,
                                                     BehaviorSim startingBehavior, int startingGoalIndex,
                                                     Predicate<T> filter, boolean findAny) {
    Set<T> result = new LinkedIdentityHashSet();
    Deque<Node> open = new ArrayDeque();
    Set<BehaviorSim> closed = new IdentityHashSet();
    open.push(new Node(this, Collections.<BehaviorSim>emptySet(), null));
    boolean behaviorStarted = false;
    boolean indexStarted = false;
    while (!open.isEmpty()) {
      Node n = open.pop();
      BehaviorSim b = n.behavior;
      // closed compares by identity; a behavior reached through several goals is processed only at
      // its first pop.
      if (!closed.add(b)) continue; // if already processed, skip it;
      // if this behavior is the starting behavior, then starting now close all the other goal behaviors
      if (!behaviorStarted && b == startingBehavior) {
        // Closing each ancestor's siblings drops the alternatives not taken on the way to
        // startingBehavior; any sibling popped earlier was walked without collecting.
        for (Node curNode = n; curNode != null; curNode = curNode.parent) {
          closed.addAll(curNode.siblings);
        }
        behaviorStarted = true;
      }
      if (behaviorStarted) {
        int ix = 0;
        for (IGoal g : b) {
          // indexStarted is false only while startingBehavior itself is scanned, so
          // startingGoalIndex limits only that behavior's goals.
          if ((indexStarted || ix >= startingGoalIndex) && type.isAssignableFrom(g.getClass()) && filter.test((T)g)) {
            result.add((T)g);
            if (findAny) return result;
          }
          ix++;
        }
      }
      // Set after the starting behavior's own scan, so every behavior popped later is scanned from
      // goal 0.
      indexStarted |= behaviorStarted;
      // queue child behaviors; closed ones are skipped when popped
      for (IGoal g : b) {
        if (g instanceof ChangeBehaviorGoal) {
          Set<BehaviorSim> children = ((ChangeBehaviorGoal)g).getAllTargetBehaviors();
          children.forEach(c -> open.push(new Node(c, children, n)));
        }
      }
    }
    return result;
  }


  /////////////////////////////////////////////////////////////////////////////
  /// Indexing information for an agent's current position in a goal behavior

  public static class BehaviorInProgress implements Serializable {
    static final long serialVersionUID = 1L;
    public final BehaviorSim behavior;
    public final int goalIndex;

    public BehaviorInProgress(BehaviorSim behavior, int goalIndex) {
      this.behavior = behavior;
      this.goalIndex = goalIndex;
    }

    public BehaviorInProgress(BehaviorSim behavior) {
      this(behavior, 0);
    }
  }
}
