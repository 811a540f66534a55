package inferno.sim.profiling;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hierarchical profiler: each begin(id) descends to a child of the current node, so the same id
 * under different parents is timed separately.
 */
public class TimeAccumSingleThread implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The thread this object belongs to, recorded by enforceSingleThreadRule(). */
    private Thread d_thread;

    /** The root node of the profiling tree. */
    private AccumNode d_root;
    /** The current node of the profiling tree i.e. the node that was last begun(). */
    private AccumNode d_currentNode;

    /**
     * Nodes saved by pushRollback(); execRollback() pops one and ends open nodes until it is
     * current again.
     */
    private Deque<AccumNode> d_rollback;

    /** If true, begin, end and rollback calls are ignored */
    private boolean d_ignore = false;

    public TimeAccumSingleThread() {
        d_rollback = new ArrayDeque<AccumNode>();
        d_thread = null;
        // The root has an empty id and no parent and is never begun; its time is filled in only by
        // printSummary().
        d_root = new AccumNode("", null);
        d_currentNode = d_root;

    }

    /**
     * Switch this only while no begin is waiting for its end. Otherwise a later end(id) no longer
     * matches the current node and throws.
     */
    public void setIgnore(boolean flag) {
        d_ignore = flag;
    }

    /**
     * Future calls to execRollback() will call end() until the current node of the summary tree equals the node in the summary tree hat was
     * last beginned at the time of calling this function.
     *
     * Calls to pushRollback() and execRollback() must be matched!
     */
    public void pushRollback() {
        if (d_ignore)
            return;
        d_rollback.push(d_currentNode);

    }

    /**
     * Calls End() on all still-open accums (in the summary tree) that happened/were-begun-at after the last call to pushRollback() &
     * future calls to execRollback() will call end() until the current node of the summary tree equals the node in the summary tree hat was
     * last beginned at the time of calling this function
     *
     * Calls to pushRollback() and execRollback() must be matched!
     */
    public void execRollback() {
        if (d_ignore)
            return;
        // pop() throws NoSuchElementException if nothing was pushed. The target must be the
        // current node or one of its ancestors, which holds when push and exec are matched.
        AccumNode target = d_rollback.pop();
        while (d_currentNode != target) {
            end(d_currentNode.getId());
        }
    }

    private void enforceSingleThreadRule() {
        if (d_thread == null) {
            d_thread = Thread.currentThread();
        }

        if (d_thread != Thread.currentThread()) {
            final String msg = String.format("ST Accumulator called by unexpected thread. caller=%s expected=%s", Thread.currentThread()
                    .getName(), d_thread.getName());
            // Any call from a thread other than the first recorded one is rejected.
            throw new IllegalStateException(msg);
        }
    }

    /**
     * <p>
     * Starts execution time accumulation for a particular id. If this is the first time <tt>id</tt> is given to
     * this function, it is added to the current execution node as child node. If id was given before, the
     * corresponding child node of the current execution node is found and taken as the new execution node.
     * </p>
     * <p>
     * Therefore:
     * <ul>
     * <li>Execution times can be stored hierarchically.</li>
     * <li>begin(id) and end(id) for a particular id can only be called from another begin(childId) or end()
     * call.</li>
     * </ul>
     * </p>
     * <p>
     * Example:<br>
     * begin(<tt>a</tt>) ... end(<tt>a</tt>) - allowed.<br>
     * begin(<tt>a</tt>) ... end(<tt>b</tt>) - not allowed.<br>
     * begin(<tt>a</tt>) ... begin(<tt>a</tt>) - allowed.<br>
     * begin(<tt>a</tt>) ... end(<tt>a</tt>) ... begin(<tt>a</tt>) - allowed. (Measures accumulated time of
     * both calls to <tt>a</tt>.)<br>
     * begin(<tt>a</tt>) begin(<tt>b</tt>) end(<tt>b</tt>) end(<tt>a</tt>) - allowed.<br>
     * begin(<tt>a</tt>) begin(<tt>b</tt>) end(<tt>a</tt>) end(<tt>b</tt>) - not allowed.<br>
     * </p>
     * @param id The id to store this execution time accumulation under.
     */
    public void begin(String id) {
        if (d_ignore)
            return;
        // Children are created on first use. begin("a") twice without end gives a node a under a,
        // not a re-entry of the same node.
        d_currentNode = d_currentNode.getChildNode(id);

        d_currentNode.begin();
    }

    public void end(String id) {
        if (d_ignore)
            return;
        // Only the current node may be ended; a null or different id throws and leaves the tree
        // unchanged.
        if (id != null && id.equals(d_currentNode.getId())) {
            d_currentNode.end();
            d_currentNode = d_currentNode.getParentNode();
        } else {
            throw new IllegalArgumentException("id=" + id + " expected: " + d_currentNode.getId());
        }
    }

    public void endAll() {
        if (d_ignore)
            return;
        // Ends open nodes innermost first until the root is current.
        while (d_currentNode != d_root) {
            end(d_currentNode.getId());
        }
    }

    /**
     * Prints a summary of all time addition since the instatiation of the profiler. Calls endAll() automatically,
     * if not all time addition was finished.
     */
    public void printSummary(PrintStream out) {
        if (d_currentNode != d_root) {
            // This notice goes to System.err, not to out.
            System.err.println("Profiling incomplete. Invoking endAll().");
            endAll();
        }

        // add up all time of all top level entries to ensure there is a root 100%
        for (AccumNode node : d_root.getAllChildNodes()) {
            // Root time becomes the sum of the top-level times, so each top-level line prints as
            // its share of that total.
            d_root.d_timeAccumNanos += node.d_timeAccumNanos;
        }

        // print tree
        for (AccumNode node : d_root.getAllChildNodes()) {
            // The root itself is not printed; top-level nodes start at depth 0.
            printSummaryNode(out, node, 0);
        }
    }

    /**
     * Returns the total accumulated time profiled under the given id. Works only for nodes which were reached through end(String) calls.
     * Searches breadth-first, finds only the first occurence and ignores further ids. Consider a tree structure like
     *
     * <pre>
     *   A
     *     B
     *       C
     *   B
     *     C
     * </pre>
     *
     * getTimeInSeconds("C") will find only the C of the top-level B branch
     *
     * @param id
     *            the id to profile
     * @return the time in seconds
     */
    public double getTimeInSeconds(String id) {
        Deque<AccumNode> fifo = new ArrayDeque<AccumNode>();
        fifo.add(d_root);
        while (!fifo.isEmpty()) {
            AccumNode current = fifo.removeFirst();
            // A null id never matches and gives 0.
            if (current.getId().equals(id)) {
                return current.getAccumulatedTime() / 1e9;
            } else {
                for (AccumNode node : current.getAllChildNodes()) {
                    fifo.add(node);
                }
            }
        }
        return 0;
    }

    private void printSummaryNode(PrintStream out, AccumNode node, int depth) {
        long accumNanos = node.getAccumulatedTime();
        // Each line is a fraction of its parent. For top-level nodes the parent is the root, whose
        // time printSummary() has set.
        long parentNanos = (node.getParentNode() != null) ? node.getParentNode().getAccumulatedTime() : accumNanos;
        printSummaryLine(out, node.getId(), parentNanos, accumNanos, depth);

        long sumChilds = 0;
        for (AccumNode child : node.getAllChildNodes()) {
            printSummaryNode(out, child, depth + 1);
            sumChilds += child.getAccumulatedTime();
        }

        // summarize uncounted time
        if (!node.getAllChildNodes().isEmpty() && sumChilds < accumNanos) {
            long uncountedNanos = accumNanos - sumChilds;
            // only print the uncounted line if it's larger than 1% of the node's time
            if (accumNanos < 100 * uncountedNanos) {
                printSummaryLine(out, "*", accumNanos, uncountedNanos, depth + 1);
            }
        }
    }

    private void printSummaryLine(PrintStream out, String id, long parent, long self, int leftPad) {
        leftPad *= 3;
        // Three spaces per depth level; depth 2 gives a 6-wide field holding one space.
        String pad = (0 < leftPad) ? String.format("%1$" + leftPad + "s", " ") : "";
        // A parent time of zero gives NaN or Infinity.
        double fractionOfParent = self / (double) parent;
        String paddedName = pad + id;
        String paddedPct = pad + String.format("%.1f%%", fractionOfParent * 100);

        // Names are padded to 30 characters; longer ones push the percent column right.
        out.printf("%-30s %s%n", paddedName, paddedPct);
    }

    /**
     * Non-static inner class, so serializing a node also serializes the enclosing accumulator.
     */
    private class AccumNode implements Serializable {
        private static final long serialVersionUID = 1L;
        private String d_id;
        private AccumNode d_parent;
        private Map<String, AccumNode> d_children;

        private long d_timeAccumNanos;
        private long d_tStart;
        private long d_count;

        public AccumNode(String id, AccumNode parent) {
            d_id = id;
            d_parent = parent;
            // Leaves share the immutable empty map. getChildNode() replaces it before the first
            // put, since putting into it would throw.
            d_children = Collections.EMPTY_MAP;

        }

        public String getId() {
            return d_id;
        }

        public AccumNode getChildNode(String id) {
            if (!d_children.containsKey(id)) {
                AccumNode child = new AccumNode(id, this);
                if (d_children.isEmpty())
                    d_children = new LinkedHashMap<String, AccumNode>(); // use linked hash to preserve order while printing
                d_children.put(id, child);
            }
            return d_children.get(id);
        }

        public Collection<AccumNode> getAllChildNodes() {
            return d_children.values();
        }

        public AccumNode getParentNode() {
            return d_parent;
        }

        public void begin() {
            // Overwrites any earlier start; begin() always descends to a child first, so a node is
            // never begun twice without an end.
            d_tStart = System.nanoTime();
        }

        public void end() {
            // Counted on end, so only finished runs are counted.
            d_count++;
            d_timeAccumNanos += System.nanoTime() - d_tStart;
        }

        public long getAccumulatedTime() {
            return d_timeAccumNanos;
        }

        public long getCount() {
            return d_count;
        }

    }

    public static void main(String[] args) throws Throwable {
        TimeAccumSingleThread ticks = new TimeAccumSingleThread();
        Object lock = new Object();
        // wait() requires holding the lock's monitor; here it serves as a short timed pause.
        synchronized (lock) {
            ticks.begin("loop");
            {
                for (int i = 0; i < 10; i++) {
                    ticks.begin("a");
                    {
                        lock.wait(1);

                        ticks.begin("1");
                        {
                            lock.wait(1);
                        }
                        ticks.end("1");

                        ticks.begin("2");
                        {
                            lock.wait(1);
                        }
                        ticks.end("2");
                    }
                    ticks.end("a");

                    ticks.begin("b");
                    {
                        lock.wait(3);
                    }
                    ticks.end("b");

                }

            }
            ticks.end("loop");
        }

        ticks.printSummary(System.err);
    }
}
