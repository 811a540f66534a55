// Small replacement of the vendor class thunderheadeng.util.UnorderedPair, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Two values whose order does not matter: (a, b) equals (b, a). */
public class UnorderedPair<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T1 v1;
    public final T2 v2;

    public UnorderedPair(T1 v1, T2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(v1) + Objects.hashCode(v2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof UnorderedPair))
            return false;
        UnorderedPair<?, ?> p = (UnorderedPair<?, ?>) obj;
        return (Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2))
            || (Objects.equals(v1, p.v2) && Objects.equals(v2, p.v1));
    }

    @Override
    public String toString() {
        return "{" + v1 + ", " + v2 + "}";
    }
}
