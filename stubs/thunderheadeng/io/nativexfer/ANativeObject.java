// Plain stand-in for the vendor class thunderheadeng.io.nativexfer.ANativeObject: a Java object
// with a native twin, known to the native side by an int key. There is no native twin here;
// keys are handed out and the live objects of each key are kept (weakly) for look-ups.
package thunderheadeng.io.nativexfer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ANativeObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final AtomicInteger s_nextKey = new AtomicInteger(1);
    private static final Map<Integer, WeakReference<ANativeObject>> s_objs = new ConcurrentHashMap<>();

    private transient int d_key;

    protected ANativeObject() {
        register();
    }

    private void register() {
        d_key = s_nextKey.getAndIncrement();
        s_objs.put(d_key, new WeakReference<>(this));
        // Now and then drop the keys of objects that are gone.
        if (d_key % 1024 == 0)
            s_objs.values().removeIf(ref -> ref.get() == null);
    }

    /** The key of this object on the native side. */
    public int getKey() {
        return d_key;
    }

    /** The class whose native side mirrors this object. */
    public abstract Class<?> resolveNativeClass();

    /**
     * Called by a subclass once its fields are set, so the native side makes its twin of the
     * class; there is no native side here to make one.
     */
    protected void nativeConstructed(Class<?> nativeClass) {
    }

    /** A deserialized object gets a key of its own. */
    protected Object readResolve() throws ObjectStreamException {
        register();
        return this;
    }

    static ANativeObject lookup(int key) {
        WeakReference<ANativeObject> ref = s_objs.get(key);
        return ref == null ? null : ref.get();
    }
}
