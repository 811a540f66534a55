// Small replacement of the vendor class thunderheadeng.util.mtproc.MTListProcessorPool, written from its callers.
package thunderheadeng.util.mtproc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** The worker threads shared by the multithreaded processors of one owner (daemon threads, made on demand). */
public class MTListProcessorPool {
    private static final AtomicInteger s_poolCount = new AtomicInteger();

    private ExecutorService d_executor;

    public MTListProcessorPool() {
    }

    /** The executor, started if needed. */
    public synchronized ExecutorService getExecutor() {
        if (d_executor == null || d_executor.isShutdown()) {
            int pool = s_poolCount.incrementAndGet();
            AtomicInteger n = new AtomicInteger();
            ThreadFactory tf = r -> {
                Thread t = new Thread(r, "mtproc-" + pool + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            };
            d_executor = Executors.newCachedThreadPool(tf);
        }
        return d_executor;
    }

    /** Stops the threads; the next use starts new ones. */
    public synchronized void stopAndClearThreads() {
        if (d_executor != null) {
            d_executor.shutdownNow();
            d_executor = null;
        }
    }
}
