// Small replacement of the vendor class thunderheadeng.scene3d.picking.DefaultFilter, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.EnumSet;
import java.util.function.Predicate;

/** Filter by object class and geometry type. */
public class DefaultFilter implements IIsectFilter {
    private final Class<?> d_type;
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
        d_type = type;
        d_geomTypes = geomTypes;
    }

    private static EnumSet<GeomType> setOf(GeomType[] types) {
        EnumSet<GeomType> set = EnumSet.noneOf(GeomType.class);
        for (GeomType t : types)
            set.add(t);
        return set;
    }

    @Override
    public boolean acceptPickObjType(Class<?> type) {
        return d_type.isAssignableFrom(type) || type.isAssignableFrom(d_type);
    }

    @Override
    public boolean acceptPickObject(Object obj) {
        return d_type.isInstance(obj);
    }

    @Override
    public boolean acceptGeomType(Object source, GeomType type) {
        return d_geomTypes.test(type);
    }
}
