// Small replacement of the vendor's declaration of the typed property key, written from its callers.
package thunderheadeng.util;

import java.util.Objects;

/**
 * Declares {@link Prop}, the typed property key, for property sets and for the domain objects
 * that keep their values by such keys (so both name it unqualified, as IPropertySet.Prop too).
 */
public interface IPropHolder {

    /** A typed property: its key, and the value it has when it is not defined. */
    class Prop<T> extends RWProp<T> {
        private static final long serialVersionUID = 1L;

        public Prop(Object key, T defVal) {
            super(key, defVal);
        }

        public Prop(Object key, Class<T> type) {
            super(key, type);
        }

        public Object getKey() {
            return key;
        }

        public T getDefault() {
            return defVal;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(key);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            return obj != null && obj.getClass() == getClass() && Objects.equals(((Prop<?>) obj).key, key);
        }
    }
}
