// Small replacement of the vendor class thunderheadeng.geometry.manip.IManipulatable, written from its callers.
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

/** Geometry that offers handles to reshape it. */
public interface IManipulatable {
    void generateManipHandles(Consumer<? super IHandle> handles);
}
