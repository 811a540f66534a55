// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.IElemSource, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.Iterator;

/** Values attached to the primitives of a geometry (and their vertices): one value for all, one per primitive,
 *  or one per primitive vertex. */
public interface IElemSource<T> extends Serializable {
    /** The value of a primitive's vertex (vertex -1 for the primitive as a whole). */
    T get(int prim, int vert);

    /** Number of primitives with their own values; -1 when one value holds for all. */
    int getNumPrims();

    /** The value of a primitive as a whole. */
    default T getPrimElement(int prim) {
        return get(prim, -1);
    }

    /** The values of one primitive, as a source of its own. */
    default IElemSource<T> getPrimSource(int prim) {
        return new ElementUniform<>(get(prim, -1));
    }

    /** The primitives' values in order (without end when one value holds for all). */
    default Iterator<T> getPerPrimIterator() {
        return new Iterator<T>() {
            int ix = 0;

            @Override public boolean hasNext() { return getNumPrims() < 0 || ix < getNumPrims(); }
            @Override public T next() { return get(ix++, -1); }
        };
    }
}
