// Small replacement of the vendor class thunderheadeng.util.mtproc.MTListProcessor, written from its callers.
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** A multithreaded processor bound to one list, processed again on each call. */
public class MTListProcessor<T> {
    private final MTProcessor d_processor;
    private List<T> d_list = new ArrayList<>();

    public MTListProcessor(int numThreads, MTProcessor.Schedule schedule, MTListProcessorPool pool) {
        d_processor = new MTProcessor(numThreads, schedule, pool);
    }

    /** The list to process (kept, not copied, so later changes to it are seen). */
    public void setList(List<T> list) {
        d_list = list;
    }

    public void process(MTProcessor.IProc<? super T> proc) throws ExecutionException {
        d_processor.process(d_list, proc);
    }
}
