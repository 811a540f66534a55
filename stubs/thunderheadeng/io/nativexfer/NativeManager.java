// Plain stand-in for the vendor class thunderheadeng.io.nativexfer.NativeManager: the queue of
// calls to the native renderer. There is no native side, so calls are dropped, and calls that read
// an answer return null.
package thunderheadeng.io.nativexfer;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

public class NativeManager {
    private final ReentrantLock d_writeLock = new ReentrantLock();

    /** Queues a call of method (its ordinal) on obj, of the native side of clazz. */
    public void execMethod(Class<?> clazz, Object obj, int method, Object[] args) {
        // no native side to run it
    }

    public void execMethod(Class<?> clazz, Object obj, Enum<?> method, Object... args) {
        execMethod(clazz, obj, method.ordinal(), args);
    }

    /** Runs a call and reads its answer with get; without a native side there is no answer. */
    public <T> T exec(Class<?> clazz, Object obj, int method, Function<NativeManager, T> get, Object... args) {
        execMethod(clazz, obj, method, args);
        return null;
    }

    public <T> T exec(Class<?> clazz, Object obj, Enum<?> method, Function<NativeManager, T> get, Object... args) {
        return exec(clazz, obj, method.ordinal(), get, args);
    }

    /** Runs a call that may fail on the native side. */
    public void execThrowable(Class<?> clazz, Object obj, Enum<?> method, Object... args) throws Throwable {
        execMethod(clazz, obj, method.ordinal(), args);
    }

    /** Reads the next float of a call's answer; there is never an answer without a native side. */
    public float readFloat() {
        throw noAnswer();
    }

    public double readDouble() {
        throw noAnswer();
    }

    /** Reads the next native object of a call's answer (the Java object mirroring it). */
    public Object read() {
        throw noAnswer();
    }

    private static IllegalStateException noAnswer() {
        return new IllegalStateException("No native side: a call has no answer to read.");
    }

    /** Waits until queued calls have run (they run at once here). */
    public void flush() {
    }

    /** Keeps other threads from writing to the shared transfer buffer. */
    public void lockWriteBuffer() {
        d_writeLock.lock();
    }

    public void unlockWriteBuffer() {
        d_writeLock.unlock();
    }
}
