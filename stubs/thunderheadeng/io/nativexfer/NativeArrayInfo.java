// Plain stand-in for the vendor class thunderheadeng.io.nativexfer.NativeArrayInfo: describes an
// array of object keys that the native side wrote; here it holds the keys it is given.
package thunderheadeng.io.nativexfer;

import java.util.ArrayList;
import java.util.List;

public class NativeArrayInfo {
    private final int[] d_keys;

    public NativeArrayInfo(int[] keys) {
        d_keys = keys;
    }

    /** The Java objects of the keys that are still alive. */
    public List<Object> toList(NativeManager manager) {
        List<Object> result = new ArrayList<>(d_keys.length);
        for (int key : d_keys) {
            ANativeObject obj = ANativeObject.lookup(key);
            if (obj != null)
                result.add(obj);
        }
        return result;
    }
}
