// Small replacement of the vendor class thunderheadeng.util.KnownPropertySet, written from its callers.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/** A property set that knows which properties it may hold, and refuses others. */
public class KnownPropertySet extends PropertySet {
    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<Prop<?>> d_known;

    public KnownPropertySet(Prop<?>... known) {
        this(Arrays.asList(known));
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public KnownPropertySet(Collection<? extends Prop> known) {
        d_known = new LinkedHashSet<>((Collection) known);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        if (!d_known.contains(prop))
            throw new IllegalArgumentException("Unknown property: " + prop);
        super.set(prop, val);
    }

    @Override
    public KnownPropertySet clone() {
        return (KnownPropertySet) super.clone();
    }
}
