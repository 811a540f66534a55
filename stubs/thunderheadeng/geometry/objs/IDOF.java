// Small replacement of the vendor class thunderheadeng.geometry.objs.IDOF, written from its callers.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Degrees of freedom: which transforms a geometry accepts. */
public interface IDOF extends Serializable {
    boolean accept(TransformInfo ti);

    /** Adds readable rules of what is accepted. */
    default void describeRules(Set<String> rules) {}

    /** Accepts every transform. */
    IDOF FREE = new IDOF() {
        private static final long serialVersionUID = 1L;
        @Override public boolean accept(TransformInfo ti) { return true; }
    };

    /** Accepts transforms that can be undone (no flattening). */
    IDOF INVERTIBLE = new IDOF() {
        private static final long serialVersionUID = 1L;
        @Override public boolean accept(TransformInfo ti) { return ti.isIdentity() || ti.xform.isInvertible(); }
        @Override public void describeRules(Set<String> rules) { rules.add("The transform must be invertible."); }
    };

    /** Accepts what every one of the given ones accepts. */
    static IDOF group(Collection<? extends IDOF> dofs) {
        List<IDOF> all = new ArrayList<>(dofs);
        if (all.size() == 1) return all.get(0);
        return new IDOF() {
            private static final long serialVersionUID = 1L;

            @Override public boolean accept(TransformInfo ti) {
                for (IDOF d : all) if (!d.accept(ti)) return false;
                return true;
            }

            @Override public void describeRules(Set<String> rules) {
                for (IDOF d : all) d.describeRules(rules);
            }
        };
    }
}
