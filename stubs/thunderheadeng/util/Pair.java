// Small replacement of the vendor class thunderheadeng.util.Pair, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Two values; equal when both values are equal. */
public class Pair<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T1 v1;
    public final T2 v2;

    public Pair(T1 v1, T2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(v1) * 31 + Objects.hashCode(v2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Pair))
            return false;
        Pair<?, ?> p = (Pair<?, ?>) obj;
        return Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2);
    }

    @Override
    public String toString() {
        return "(" + v1 + ", " + v2 + ")";
    }
}
