// Small replacement of the vendor interface thunderheadeng.util.ITaskProgress, written from its callers.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/**
 * The progress of a long task: a message and a position between a minimum and a maximum. The task
 * calls {@link #check()} often; it throws once the task is cancelled.
 */
public interface ITaskProgress {
    /** Throws if the task was cancelled. */
    void check() throws CancellationException;

    boolean isCancelled();

    void cancel();

    void setMessage(String message);

    String getMessage();

    void setProgress(int progress);

    int getProgress();

    int getMin();

    int getMax();

    void setMax(int max);

    void setIndeterminate(boolean indeterminate);

    /** Back to the start with the range min..max. */
    void reset(int min, int max);

    /** Back to the start with the range 0..max. */
    default void reset(int max) {
        reset(0, max);
    }

    /** Back to the start of the current range. */
    default void reset() {
        reset(getMin(), getMax());
    }

    /** Advances by one and checks for cancellation. */
    default void incrementAndCheck() throws CancellationException {
        setProgress(getProgress() + 1);
        check();
    }

    /** A progress for n equal steps of this one (see {@link SplitProgress#incrementParent()}). */
    default SplitProgress split(int n) {
        return new SplitProgress(this, n);
    }

    /** A progress that only checks this one for cancellation, ignoring messages and positions. */
    default TaskValidator validateOnly() {
        return new TaskValidator(this);
    }
}
