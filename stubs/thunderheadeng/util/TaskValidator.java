// Small replacement of the vendor class thunderheadeng.util.TaskValidator, written from its callers.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/** A progress that only passes cancellation checks to its parent; messages and positions are dropped. */
public class TaskValidator extends EmptyTaskProgress {
    private final ITaskProgress d_parent;

    public TaskValidator(ITaskProgress parent) {
        d_parent = parent;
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
}
