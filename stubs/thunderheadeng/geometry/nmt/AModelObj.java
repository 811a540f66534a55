// Small replacement of the vendor class thunderheadeng.geometry.nmt.AModelObj, written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.function.IntPredicate;

/** Base of model vertices, edges and faces: the ids of the groups the object belongs to. */
public abstract class AModelObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Group ids, each at most once. */
    public int[] groups = new int[0];

    public boolean partOfGroup(int id) {
        return NmtUtil.findGroup(groups, id);
    }

    /** True when any group passes the test. */
    public boolean testGroups(IntPredicate test) {
        return NmtUtil.testGroups(groups, test);
    }

    public void addGroup(int id) {
        groups = NmtUtil.union(groups, new int[] { id });
    }

    public void addGroups(int[] ids) {
        groups = NmtUtil.union(groups, ids);
    }

    public void removeGroup(int id) {
        removeGroupsIf(g -> g == id);
    }

    public void removeGroups(int[] ids) {
        removeGroupsIf(g -> NmtUtil.findGroup(ids, g));
    }

    /** Returns true if any group was removed. */
    public boolean removeGroupsIf(IntPredicate test) {
        int before = groups.length;
        groups = java.util.Arrays.stream(groups).filter(g -> !test.test(g)).toArray();
        return groups.length != before;
    }
}
