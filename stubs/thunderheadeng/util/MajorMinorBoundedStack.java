// Small replacement of the vendor class thunderheadeng.util.MajorMinorBoundedStack, written from its callers.
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * A stack that keeps at most a number of major entries and a number of entries in all; the oldest
 * entries are dropped first.
 */
public class MajorMinorBoundedStack<T> {
    private final Deque<T> d_items = new ArrayDeque<>();
    private final Predicate<? super T> d_isMajor;
    private int d_majorLimit, d_totalLimit;

    public MajorMinorBoundedStack(int majorLimit, int totalLimit, Predicate<? super T> isMajor) {
        d_majorLimit = majorLimit;
        d_totalLimit = totalLimit;
        d_isMajor = isMajor;
    }

    public synchronized void setLimit(int majorLimit, int totalLimit) {
        d_majorLimit = majorLimit;
        d_totalLimit = totalLimit;
        trim();
    }

    private void trim() {
        int majors = 0;
        for (T t : d_items)
            if (d_isMajor.test(t))
                majors++;
        while (!d_items.isEmpty() && (majors > d_majorLimit || d_items.size() > d_totalLimit)) {
            if (d_isMajor.test(d_items.removeFirst()))
                majors--;
        }
    }

    public synchronized void push(T item) {
        d_items.addLast(item);
        trim();
    }

    public synchronized T pop() {
        return d_items.pollLast();
    }

    public synchronized T peek() {
        return d_items.peekLast();
    }

    public synchronized int size() {
        return d_items.size();
    }

    public synchronized void clear() {
        d_items.clear();
    }

    /** The entries, oldest first. */
    public synchronized List<T> toList() {
        return new ArrayList<>(d_items);
    }
}
