// Small replacement of the vendor class thunderheadeng.util.Tuple3, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Three values. */
public class Tuple3<T1, T2, T3> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T1 v1;
    public final T2 v2;
    public final T3 v3;

    public Tuple3(T1 v1, T2 v2, T3 v3) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    @Override
    public int hashCode() {
        return Objects.hash(v1, v2, v3);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Tuple3))
            return false;
        Tuple3<?, ?, ?> t = (Tuple3<?, ?, ?>) obj;
        return Objects.equals(v1, t.v1) && Objects.equals(v2, t.v2) && Objects.equals(v3, t.v3);
    }

    @Override
    public String toString() {
        return "(" + v1 + ", " + v2 + ", " + v3 + ")";
    }
}
