// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.ElementsBuilder, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IPropertySet;

/** Joins the element sets of consecutive runs of primitives into one set. */
public class ElementsBuilder {
    private final List<IPropertySet> d_sets = new ArrayList<>();
    private final List<Integer> d_counts = new ArrayList<>();

    /** The next numPrims primitives take their elements from elems. */
    public void add(IPropertySet elems, int numPrims) {
        d_sets.add(elems);
        d_counts.add(numPrims);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public IPropertySet finish() {
        IPropertySet result = Elements.newElements();
        Set<Elements.ElemProp<?>> props = new LinkedHashSet<>(Elements.ALL_PROPS);
        for (Elements.ElemProp prop : props) {
            ElementBuilder b = new ElementBuilder<>((IElemSource) prop.getDefault());
            boolean any = false;
            for (int m = 0; m < d_sets.size(); m++) {
                IPropertySet s = d_sets.get(m);
                boolean def = s == null || !s.isDefined(prop);
                any |= !def;
                b.add(def ? (IElemSource) prop.getDefault() : (IElemSource) s.get(prop), d_counts.get(m));
            }
            if (any) result.setIfNotDefault(prop, b.finish());
        }
        return result;
    }
}
