package merlin.actions;

import java.util.function.BiConsumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation given as a function of the application and its model.
 */
public class MerlinOpImpl extends AMerlinOp {
    private final BiConsumer<MerlinApp, MerlinData> d_op;

    /**
     * Each call to run passes the same application and model straight to this function.
     */
    public MerlinOpImpl(BiConsumer<MerlinApp, MerlinData> op) {
        d_op = op;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        d_op.accept(app, md);
    }
}
