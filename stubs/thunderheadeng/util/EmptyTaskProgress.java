// Small replacement of the vendor class thunderheadeng.util.EmptyTaskProgress, written from its callers.
package thunderheadeng.util;

/** A progress that nobody watches: it keeps nothing and is never cancelled. */
public class EmptyTaskProgress implements ITaskProgress {
    public static final EmptyTaskProgress INSTANCE = new EmptyTaskProgress();

    @Override
    public void check() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void setMessage(String message) {
    }

    @Override
    public String getMessage() {
        return "";
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public int getMin() {
        return 0;
    }

    @Override
    public int getMax() {
        return 0;
    }

    @Override
    public void setMax(int max) {
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public void reset(int min, int max) {
    }
}
