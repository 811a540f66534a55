// Small replacement of the vendor class thunderheadeng.util.mtproc.MTProcessor, written from its callers.
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

/**
 * Processes the items of a list on several threads. The calling thread works too, so nested use
 * cannot wait on itself. A failure in any item stops the others and is thrown as an
 * ExecutionException holding its cause.
 */
public class MTProcessor {

    /** How items are handed to threads: fixed blocks, one at a time, or shrinking chunks. */
    public enum Schedule {
        STATIC, DYNAMIC, GUIDED
    }

    /** Processes one item on thread number threadNum (0..threads-1); ix is the item's index. */
    @FunctionalInterface
    public interface IProc<T> {
        void process(T item, int threadNum, int ix);
    }

    private final int d_numThreads;
    private final Schedule d_schedule;
    private final MTListProcessorPool d_pool;

    public MTProcessor(int numThreads, Schedule schedule, MTListProcessorPool pool) {
        d_numThreads = Math.max(1, numThreads);
        d_schedule = schedule;
        d_pool = pool;
    }

    public int getNumThreads() {
        return d_numThreads;
    }

    private static <T> List<T> asList(Collection<? extends T> items) {
        if (items instanceof List && items instanceof RandomAccess) {
            @SuppressWarnings("unchecked")
            List<T> l = (List<T>) items;
            return l;
        }
        return new ArrayList<>(items);
    }

    public <T> void process(Collection<? extends T> items, IProc<? super T> proc) throws ExecutionException {
        process(d_schedule, items, proc);
    }

    public <T> void process(Schedule schedule, Collection<? extends T> items, IProc<? super T> proc) throws ExecutionException {
        List<T> list = asList(items);
        run(schedule, list.size(), (ix, tix) -> proc.process(list.get(ix), tix, ix));
    }

    public <T> void process(Collection<? extends T> items, Consumer<? super T> proc) throws ExecutionException {
        process(d_schedule, items, proc);
    }

    public <T> void process(Schedule schedule, Collection<? extends T> items, Consumer<? super T> proc) throws ExecutionException {
        List<T> list = asList(items);
        run(schedule, list.size(), (ix, tix) -> proc.accept(list.get(ix)));
    }

    /** Processes the items that pass the filter. */
    public <T> void process(Collection<? extends T> items, Predicate<? super T> filter, Consumer<? super T> proc)
            throws ExecutionException {
        process(d_schedule, items, filter, proc);
    }

    public <T> void process(Schedule schedule, Collection<? extends T> items, Predicate<? super T> filter,
            Consumer<? super T> proc) throws ExecutionException {
        List<T> list = asList(items);
        run(schedule, list.size(), (ix, tix) -> {
            T t = list.get(ix);
            if (filter.test(t))
                proc.accept(t);
        });
    }

    /** Processes the indices 0..count-1. */
    public void process(int count, IntConsumer proc) throws ExecutionException {
        run(d_schedule, count, (ix, tix) -> proc.accept(ix));
    }

    private interface Job {
        void run(int ix, int threadNum) throws Exception;
    }

    private void run(Schedule schedule, int count, Job job) throws ExecutionException {
        if (count <= 0)
            return;
        int threads = Math.min(d_numThreads, count);
        AtomicInteger next = new AtomicInteger();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Schedule sched = schedule == null ? Schedule.GUIDED : schedule;

        class Worker implements Runnable {
            private final int d_tix;
            // set by whichever thread runs this worker first (a pool thread or the caller)
            private final AtomicBoolean d_claimed = new AtomicBoolean();

            Worker(int tix) {
                d_tix = tix;
            }

            @Override
            public void run() {
                if (d_claimed.compareAndSet(false, true))
                    work();
            }

            void work() {
                try {
                    if (sched == Schedule.STATIC) {
                        int per = (count + threads - 1) / threads;
                        int from = d_tix * per, to = Math.min(count, from + per);
                        for (int ix = from; ix < to && failure.get() == null; ix++)
                            job.run(ix, d_tix);
                        return;
                    }
                    while (failure.get() == null) {
                        int chunk = 1;
                        if (sched == Schedule.GUIDED)
                            chunk = Math.max(1, (count - next.get()) / (2 * threads));
                        int from = next.getAndAdd(chunk);
                        if (from >= count)
                            return;
                        int to = Math.min(count, from + chunk);
                        for (int ix = from; ix < to; ix++)
                            job.run(ix, d_tix);
                    }
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                }
            }
        }

        List<Worker> workers = new ArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int tix = 1; tix < threads; tix++) {
            Worker w = new Worker(tix);
            workers.add(w);
            if (d_pool != null)
                futures.add(d_pool.getExecutor().submit(w));
        }
        new Worker(0).run();
        // Workers that have not started yet are claimed here: their STATIC blocks are done by the
        // calling thread, other schedules have nothing left. Every started worker is waited for,
        // so no item of this call is still running when it returns.
        for (int i = 0; i < workers.size(); i++) {
            Worker w = workers.get(i);
            if (w.d_claimed.compareAndSet(false, true)) {
                if (i < futures.size())
                    futures.get(i).cancel(false);
                if (sched == Schedule.STATIC)
                    w.work();
                continue;
            }
            if (i >= futures.size())
                continue;
            Future<?> f = futures.get(i);
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ExecutionException(e);
            } catch (ExecutionException e) {
                failure.compareAndSet(null, e.getCause());
            }
        }
        Throwable t = failure.get();
        if (t != null)
            throw new ExecutionException(t);
    }
}
