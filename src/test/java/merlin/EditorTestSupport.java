package merlin;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the editor once for the tests of its jobs, as merlin.MerlinApp.main does (it needs a
 * display: .ci/run runs the tests under Xvfb), and runs test code on the event thread.
 */
public final class EditorTestSupport {
    private static MerlinApp s_app;

    public interface EdtCall<T> {
        T call() throws Exception;
    }

    public static synchronized MerlinApp app() throws Exception {
        if (s_app == null) {
            // The tests make mouse events on the event thread: MouseEvent's class set-up takes the
            // toolkit's lock, which the X thread holds while it waits for that class on a pointer
            // crossing a shown window, so it is set up here, before any window is shown.
            MouseEvent.getMouseModifiersText(0);
            s_app = onEdt(() -> new MerlinApp(new String[0]));
        }
        return s_app;
    }

    /** Runs the call on the event thread, waits for it and hands back its result or failure. */
    public static <T> T onEdt(EdtCall<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    private EditorTestSupport() {
    }
}
