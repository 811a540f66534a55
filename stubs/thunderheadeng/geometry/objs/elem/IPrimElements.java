// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.IPrimElements, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;

/** The element values of one picked primitive. */
public interface IPrimElements extends Serializable {
    /** The value of an element of the primitive (its default when not set). */
    <T> T get(Elements.ElemProp<T> prop);

    /** No element values: every element has its default. */
    IPrimElements NONE = new IPrimElements() {
        private static final long serialVersionUID = 1L;

        @Override
        public <T> T get(Elements.ElemProp<T> prop) {
            IElemSource<T> d = prop.getDefault();
            return d == null ? null : d.get(0, -1);
        }
    };
}
