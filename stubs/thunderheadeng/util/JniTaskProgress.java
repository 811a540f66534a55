// Small replacement of the vendor class thunderheadeng.util.JniTaskProgress, written from its callers.
package thunderheadeng.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shares a progress with native code through a direct buffer: int 0 is the position, int 1 the
 * maximum, int 2 is set to 1 when the task is cancelled. {@link #update()} copies the buffer into
 * the progress and its cancel flag into the buffer.
 */
public class JniTaskProgress implements AutoCloseable {
    private final ITaskProgress d_progress;
    private final ByteBuffer d_buffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());

    public JniTaskProgress(ITaskProgress progress) {
        d_progress = progress;
        d_buffer.putInt(0, progress.getProgress());
        d_buffer.putInt(4, progress.getMax());
        d_buffer.putInt(8, progress.isCancelled() ? 1 : 0);
    }

    /** The buffer handed to native code. */
    public ByteBuffer getBuffer() {
        return d_buffer;
    }

    /** Copies the native position into the progress and the cancel flag into the buffer. */
    public void update() {
        int max = d_buffer.getInt(4);
        if (max != d_progress.getMax())
            d_progress.setMax(max);
        d_progress.setProgress(d_buffer.getInt(0));
        if (d_progress.isCancelled())
            d_buffer.putInt(8, 1);
    }

    @Override
    public void close() {
        update();
    }
}
