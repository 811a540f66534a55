package merlin.actions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A stack that holds at most a fixed number of items; pushing onto a full stack drops the oldest.
 */
public class BoundedStack<T> {
    private final Deque<T> d_items = new ArrayDeque<>();
    private final int d_limit;

    public BoundedStack(int limit) {
        d_limit = limit;
    }

    /**
     * The newest item goes on top and the oldest sits at the tail, which is dropped once the size
     * passes the limit. With a limit of zero, every push leaves the stack empty.
     */
    public void push(T item) {
        d_items.push(item);
        while (d_items.size() > d_limit)
            d_items.removeLast();
    }

    /** The top item, removed; null when empty. */
    public T pop() {
        // This uses poll rather than pop, because ArrayDeque.pop throws on an empty deque.
        return d_items.poll();
    }

    /** The top item; null when empty. */
    public T peek() {
        return d_items.peek();
    }

    public int size() {
        return d_items.size();
    }

    public void clear() {
        d_items.clear();
    }
}
