// Small replacement of the vendor class thunderheadeng.util.CompletedFuture, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A future that already holds its value (saved with the simulator's snapshots). */
public class CompletedFuture<T> implements Future<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final T d_value;

    public CompletedFuture(T value) {
        d_value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return d_value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return d_value;
    }
}
