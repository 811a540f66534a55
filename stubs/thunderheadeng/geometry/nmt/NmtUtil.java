// Small replacement of the vendor class thunderheadeng.geometry.nmt.NmtUtil, written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/** Group-id helpers and face classification filters. */
public final class NmtUtil {
    private NmtUtil() {}

    /** Accepts points inside a face or on its boundary. */
    public static Predicate<Model.FaceClassify> acceptPointsOnFace() {
        return fc -> !fc.outside;
    }

    public static boolean findGroup(int[] groups, int id) {
        for (int g : groups) if (g == id) return true;
        return false;
    }

    /** True when any of the groups passes the test. */
    public static boolean testGroups(int[] groups, IntPredicate test) {
        for (int g : groups) if (test.test(g)) return true;
        return false;
    }

    /** True when both hold the same group ids, in any order. */
    public static boolean equal(int[] a, int[] b) {
        int[] x = a.clone(), y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    /** Ids of both, each once, in first-seen order. */
    public static int[] union(int[] a, int[] b) {
        Set<Integer> s = new LinkedHashSet<>();
        for (int g : a) s.add(g);
        for (int g : b) s.add(g);
        return s.stream().mapToInt(Integer::intValue).toArray();
    }
}
