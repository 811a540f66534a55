// Small replacement of the vendor class thunderheadeng.util.TieBreaker, written from its callers.
package thunderheadeng.util;

public class TieBreaker<T> implements java.util.Comparator<T>, java.io.Serializable {
    @Override
    public int compare(T a, T b) {
        return 0;
    }
}
