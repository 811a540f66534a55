/*
 * Best-first path search over a graph that the caller defines through functions. getPath removes
 * the queued entry with the lowest f (path cost plus heuristic) and returns it as AStarSuccess
 * when the goal test passes. Otherwise it expands that entry once, queuing an entry for each
 * neighbour not yet expanded. Each ANode links back to its parent, so a success result carries the
 * whole route as a chain from the goal back to the start. An emptied queue yields an AStarFailure,
 * whose bit flags callers test with masks.
 */
package merlin.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

public class AStar
	{
	public static interface IAStarResult
		{
		}
	public static class AStarFailure implements IAStarResult
		{
		/**
		 * Each flag is a separate bit so that several can be combined in types.
		 */
		public static final int BOUNDARY = 1;
		public static final int EDGE_FILTERED = 4;
		public final int types;
		public AStarFailure(final int types)
			{
			this.types = types;
			}
		public boolean test(final int type)
			{
			// True only when every bit of type is set; e.g. types 5 passes test(1) and test(4),
			// but types 4 fails test(5).
			return ((this.types & type) == type);
			}
		public boolean testBoundary()
			{
			return this.test(BOUNDARY);
			}
		public boolean testEdgeFiltered()
			{
			return this.test(EDGE_FILTERED);
			}
		}
	public static class AStarSuccess implements IAStarResult
		{
		public final ANode<?> node;
		public AStarSuccess(final ANode<?> node)
			{
			this.node = node;
			}
		}

	public static class ANode<NodeT> implements Comparable<ANode<NodeT>>
		{
		public final ANode<NodeT> parent;
		public final NodeT node;
		/**
		 * g is the cost from the start; f is g plus the heuristic estimate and is the queue's
		 * priority key.
		 */
		public final double g, f;

		public ANode(final ANode<NodeT> parent, final NodeT node, final double g, final double h)
			{
			this.parent = parent;
			this.node = node;
			this.g = g;
			this.f = g+h;
			}

		/**
		 * Counts the nodes on the route back to the start, including this one; the start entry
		 * gives 1.
		 */
		public int getPathCount()
			{
			int count = 1;
			for (ANode<NodeT> node = this.parent; node != null; node = node.parent)
				++count;
			return count;
			}

		/**
		 * Ties in f go to the shorter chain, so it is removed first; e.g. two entries with f 7.0
		 * and path counts 3 and 5 compare as -1.
		 */
		@Override public int compareTo(final ANode<NodeT> o)
			{
			final int result = Double.compare(this.f, o.f);
			if (result == 0)
				{
				if (this.equals(o))
					return 0;
				final int count1 = this.getPathCount();
				final int count2 = o.getPathCount();
				return Integer.signum(count1-count2);
				}
			return result;
			}
		/**
		 * Compares costs, the graph node and, recursively, the whole parent chain, so two routes
		 * to the same node are distinct entries.
		 */
		@Override public boolean equals(final Object obj)
			{
			if (obj == this)
				return true;
			if (!(obj instanceof ANode))
				return false;
			final ANode<?> node = (ANode<?>)obj;
			final boolean result =
				(this.g == node.g) &&
				(this.f == node.f) &&
				Objects.equals(this.node, node.node) &&
				Objects.equals(this.parent, node.parent);
			return result;
			}
		}

	public static <NodeT> IAStarResult getPath(
		final NodeT start,
		final Function<NodeT, ? extends Collection<? extends NodeT>> getAdjacentNodes,
		final ToDoubleFunction<NodeT> heuristic,
		final ToDoubleBiFunction<NodeT, NodeT> cost,
		final Predicate<NodeT> goalReached)
		{
		final double startH = heuristic.applyAsDouble(start);
		final PriorityQueue<ANode<NodeT>> open = new PriorityQueue<>();
		// nodes are closed when they are expanded and never revisited
		final Set<NodeT> closed = new HashSet<>();
		int failures = 0;

		ANode<NodeT> goalNode = null;

		final ANode<NodeT> startNode = new ANode<>(null, start, 0, startH);
		open.add(startNode);

		while (!open.isEmpty())
			{
			final ANode<NodeT> anode = open.remove();

			final NodeT node = anode.node;
			// The goal is tested when an entry is removed, not when it is queued, so the goal
			// returned is the one with the lowest f.
			if (goalReached.test(node))
				{
				goalNode = anode;
				break;
				}
			// A node can be queued several times by different routes; only the first removal
			// expands it, and later copies are skipped.
			if (!closed.add(node))
				continue;
			for (final NodeT adjNode : getAdjacentNodes.apply(node))
				{
				// A node is closed when expanded, so only routes to unexpanded nodes are queued.
				if (closed.contains(adjNode))
					continue;

				final double h = heuristic.applyAsDouble(adjNode);
				// g is the parent's g plus the cost of this step, so f
				// ranks nodes by the path cost plus the heuristic.
				final double g = anode.g + cost.applyAsDouble(node, adjNode);
				final ANode<NodeT> nextANode = new ANode<>(anode, adjNode, g, h);
				open.add(nextANode);
				}
			}
		if (goalNode != null)
			return new AStarSuccess(goalNode);
		return new AStarFailure(failures);
		}
	}
