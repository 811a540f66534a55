// Small replacement of the vendor class thunderheadeng.util.TaskProgress, written from its callers.
package thunderheadeng.util;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/** The progress of a task, safe to update from the task's thread and read or cancel from another. */
public class TaskProgress implements ITaskProgress {
    private volatile String d_message = "";
    private volatile int d_min, d_max = 100, d_progress;
    private volatile boolean d_indeterminate;
    private volatile boolean d_cancelled;
    private final List<Runnable> d_listeners = new CopyOnWriteArrayList<>();

    public TaskProgress() {
    }

    /** Called (on the task's thread) after each change. */
    public void addListener(Runnable listener) {
        d_listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        d_listeners.remove(listener);
    }

    private void changed() {
        for (Runnable r : d_listeners)
            r.run();
    }

    @Override
    public void check() throws CancellationException {
        if (d_cancelled)
            throw new CancellationException("Cancelled");
    }

    @Override
    public boolean isCancelled() {
        return d_cancelled;
    }

    @Override
    public void cancel() {
        d_cancelled = true;
        changed();
    }

    @Override
    public void setMessage(String message) {
        d_message = message == null ? "" : message;
        changed();
    }

    @Override
    public String getMessage() {
        return d_message;
    }

    @Override
    public void setProgress(int progress) {
        d_progress = progress;
        changed();
    }

    @Override
    public int getProgress() {
        return d_progress;
    }

    @Override
    public int getMin() {
        return d_min;
    }

    @Override
    public int getMax() {
        return d_max;
    }

    @Override
    public void setMax(int max) {
        d_max = max;
        changed();
    }

    public boolean isIndeterminate() {
        return d_indeterminate;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        d_indeterminate = indeterminate;
        changed();
    }

    @Override
    public void reset(int min, int max) {
        d_min = min;
        d_max = max;
        d_progress = min;
        changed();
    }

    /** The done fraction, 0..1. */
    public double getFraction() {
        int range = d_max - d_min;
        return range <= 0 ? 0 : Math.max(0, Math.min(1, (d_progress - d_min) / (double) range));
    }
}
