package inferno.sim.profiling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Simple class for accumulating and summarizing the total time spent executing blocks of code.
 */
public class TimeAccum implements Serializable {
    /**
     * Ids map to accumulators here; Hashtable rejects null keys, so a null id throws
     * NullPointerException in every method that looks it up.
     */
    static final long serialVersionUID = 1L;

    private Map<String, ThreadAccum> d_accums = new Hashtable<String, ThreadAccum>();

    /**
     * Nested begin/end pairs for one id count as one timed span, from the outermost begin to its
     * matching end.
     */
    private static class ThreadAccum implements Serializable {
        static final long serialVersionUID = 1L;
        /**
         * Transient because nanoTime values mean nothing in another JVM; -1 marks "not running".
         */
        private transient long beginTicks = -1;
        /** Allow for possible re-entrancy. */
        private long entrance = 0;
        /** Total runtime, in nanoseconds (end time minus begin time), summed over all executions. */
        private long totalTicks = 0;
        /** The number of times this accumulator was run. */
        private long count = 0;

        public void begin() {
            // Only the outermost begin starts the clock, but count rises on every begin. Example:
            // begin, begin, end, end gives count 2 and one timed span.
            if (entrance++ == 0) {
                assert beginTicks == -1;
                beginTicks = System.nanoTime();
            }
            count++;
        }

        public void end() {
            // Time is added only when the depth returns to zero.
            if (--entrance == 0) {
                long end = System.nanoTime();
                totalTicks += end - beginTicks;
                beginTicks = -1;
            }
        }

        public boolean isRunning() {
            return entrance > 0;
        }

        /** Returns the total elapsed time executing this block of code. Might be ongoing. Units: seconds. */
        public double getTime() {
            long count = totalTicks;
            if (isRunning())
                count += System.nanoTime() - beginTicks;
            return count * 1e-9;
        }

        /**
         * Folds the elapsed time into totalTicks and restarts the span at now, so the stream
         * carries the time so far even though beginTicks is not written.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            if (isRunning()) {
                long end = System.nanoTime();
                totalTicks += end - beginTicks;
                beginTicks = end;
            }
            out.defaultWriteObject();
        }

        /**
         * A running accumulator restarts on the local clock; time between writing and reading is
         * not counted.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            if (isRunning())
                beginTicks = System.nanoTime();
            else
                beginTicks = -1;
        }
    }

    public synchronized void begin(String tid) {
        ThreadAccum accum = d_accums.get(tid);
        if (accum == null) {
            accum = new ThreadAccum();
            d_accums.put(tid, accum);
        }

        accum.begin();
    }

    public synchronized void end(String tid) {
        ThreadAccum accum = d_accums.get(tid);
        if (accum == null)
            // precondition violated: begin() must be called first.
            return;
        accum.end();
    }


    /**
     * Unknown ids report 0 rather than throwing.
     */
    public synchronized long getCount(String tid) {
        ThreadAccum accum = d_accums.get(tid);
        if (accum == null)
            return 0;
        return accum.count;
    }

    /** Returns the total elapsed time executing this block of code (in seconds), or zero if it was never called. Might be ongoing. */
    public synchronized double getTime(String tid) {
        ThreadAccum accum = d_accums.get(tid);
        if (accum == null)
            return 0.;
        return accum.getTime();
    }

    /**
     * Clears the accumulation state for the given time accumulator ids. Does nothing if none are given. Does nothing if no
     * activity has been recorded under the ids.
     */
    public synchronized void clear(String... tids) {
        for (String tid : tids) {
            d_accums.remove(tid);
        }
    }

    /**
     * Prints a timing summary (run time, percentage of the reference time and count per id) to the provided PrintStream.
     *
     * @param out
     * @param ref The id to use as the reference for percentage-of-total time. The ref id will be printed at the bottom of the table.
     * @param parts The ids to include, or all if none are specified. Empty tables are ok.
     */
    public synchronized void printSummary(PrintStream out, final String ref, String... parts) {
        // With no parts given, every id except ref is listed; ref is printed separately at the
        // bottom.
        if (parts.length == 0) {
            List<String> names = new ArrayList<String>(Math.max(0, d_accums.size() - 1));
            for (String name : d_accums.keySet())
                if (!name.equals(ref))
                    names.add(name);
            parts = names.toArray(new String[names.size()]);
        }
        double tAll = getTime(ref);
        long cAll = getCount(ref);
        int longestNameLen = 0;
        {
            for (String part : parts) {
                final int len = part.length();
                if (len > longestNameLen)
                    longestNameLen = len;
            }
            if (ref.length() > longestNameLen)
                longestNameLen = ref.length();

            // The first column is at least as wide as the "FUNCTION" header.
            longestNameLen = Math.max(longestNameLen, "FUNCTION".length());
        }
        final String col1Format = "%-" + longestNameLen + "s";
        String dashes = "";
        for (int m = 0; m < longestNameLen; ++m) {
            dashes += "-";
        }

        out.printf(col1Format + "  RUN TIME      PERCENT     COUNT     %n", "FUNCTION");
        out.printf(dashes + "  ------------  ----------  ----------%n");

        // Sorts by time, longest first; a parts array passed by the caller is reordered in place.
        Arrays.sort(parts, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                final double t1 = TimeAccum.this.getTime(o1);
                final double t2 = TimeAccum.this.getTime(o2);
                return Double.compare(t2, t1); // decreasing order
            }
        });

        for (String part : parts) {
            double tPart = getTime(part);
            long cPart = getCount(part);
            // Percent is relative to ref. A zero reference time yields NaN or Infinity here rather
            // than an exception.
            out.printf(col1Format + "  %10.3f s  (%6.2f %%)  %10d%n", part, tPart, tPart / tAll * 100, cPart);
        }

        out.printf(dashes + "  ------------  ----------  ----------%n");

        // The ref row shows 100 % unless its time is zero.
        out.printf(col1Format + "  %10.3f s  (%6.2f %%)  %10d%n", ref, tAll, tAll / tAll * 100, cAll);
    }

}
