// Small replacement of the vendor class thunderheadeng.util.SplitProgress, written from its callers.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

/**
 * Splits the remaining range of a parent progress into n equal steps. Each step is a progress of
 * its own (set with reset/setProgress), shown as the matching part of the parent's step;
 * {@link #incrementParent()} moves to the next step. Closing moves the parent to its end.
 */
public class SplitProgress implements ITaskProgress, AutoCloseable {
    private final ITaskProgress d_parent;
    private final int d_steps;
    private final int d_parentStart, d_parentEnd;
    private int d_step;
    private int d_min, d_max = 1, d_progress;
    private String d_message = "";
    private BiFunction<Integer, Integer, String> d_parentMessage;

    public SplitProgress(ITaskProgress parent, int steps) {
        d_parent = parent;
        d_steps = Math.max(1, steps);
        d_parentStart = parent.getProgress();
        d_parentEnd = Math.max(parent.getMax(), d_parentStart);
    }

    /** The parent's message at each step, from the step number and the step count. */
    public void setParentMessage(BiFunction<Integer, Integer, String> message) {
        d_parentMessage = message;
        updateParentMessage();
    }

    private void updateParentMessage() {
        if (d_parentMessage != null)
            d_parent.setMessage(d_parentMessage.apply(d_step, d_steps));
    }

    /** Moves to the next step and checks for cancellation. */
    public void incrementParent() throws CancellationException {
        if (d_step < d_steps)
            d_step++;
        d_min = 0;
        d_max = 1;
        d_progress = 0;
        updateParent();
        updateParentMessage();
        d_parent.check();
    }

    private void updateParent() {
        double range = d_max - d_min;
        double frac = range <= 0 ? 0 : Math.max(0, Math.min(1, (d_progress - d_min) / range));
        double pos = d_parentStart + (d_parentEnd - d_parentStart) * (d_step + (d_step < d_steps ? frac : 0)) / d_steps;
        d_parent.setProgress((int) Math.round(pos));
    }

    @Override
    public void check() throws CancellationException {
        d_parent.check();
    }

    @Override
    public boolean isCancelled() {
        return d_parent.isCancelled();
    }

    @Override
    public void cancel() {
        d_parent.cancel();
    }

    @Override
    public void setMessage(String message) {
        d_message = message == null ? "" : message;
        d_parent.setMessage(d_message);
    }

    @Override
    public String getMessage() {
        return d_message;
    }

    @Override
    public void setProgress(int progress) {
        d_progress = progress;
        updateParent();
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
        updateParent();
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public void reset(int min, int max) {
        d_min = min;
        d_max = max;
        d_progress = min;
        updateParent();
    }

    @Override
    public void close() {
        d_step = d_steps;
        d_parent.setProgress(d_parentEnd);
    }
}
