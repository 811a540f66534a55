// Small replacement of the vendor class thunderheadeng.scene3d.picking.DefaultFilter, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.EnumSet;
import java.util.function.Predicate;

/** Filter by object class and geometry type. */
public class DefaultFilter implements IIsectFilter {
    private final Class<?>[] d_types;
    private final Predicate<GeomType> d_geomTypes;

    public DefaultFilter() {
        this(Object.class, gt -> true);
    }

    public DefaultFilter(GeomType... types) {
        this(Object.class, types);
    }

    public DefaultFilter(Class<?> type) {
        this(type, gt -> true);
    }

    public DefaultFilter(Class<?> type, GeomType... types) {
        this(type, setOf(types)::contains);
    }

    public DefaultFilter(Class<?> type, Predicate<GeomType> geomTypes) {
        this(new Class<?>[] { type }, geomTypes);
    }

    /** Accepts objects of any of the types, and the geometry types given. */
    public DefaultFilter(Class<?>[] types, GeomType... geomTypes) {
        this(types, setOf(geomTypes)::contains);
    }

    public DefaultFilter(Class<?>[] types, Predicate<GeomType> geomTypes) {
        d_types = types.clone();
        d_geomTypes = geomTypes;
    }

    private static EnumSet<GeomType> setOf(GeomType[] types) {
        EnumSet<GeomType> set = EnumSet.noneOf(GeomType.class);
        for (GeomType t : types)
            set.add(t);
        return set;
    }

    /** Whether objects of the class may be accepted (it or a subclass is one of the types). */
    @Override
    public boolean acceptPickObjType(Class<?> type) {
        for (Class<?> t : d_types)
            if (t.isAssignableFrom(type) || type.isAssignableFrom(t))
                return true;
        return false;
    }

    @Override
    public boolean acceptPickObject(Object obj) {
        for (Class<?> t : d_types)
            if (t.isInstance(obj))
                return true;
        return false;
    }

    @Override
    public boolean acceptGeomType(Object source, GeomType type) {
        return d_geomTypes.test(type);
    }
}
