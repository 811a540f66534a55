// Small replacement of the vendor class thunderheadeng.scene3d.picking.IIsectFilter, written from its callers.
package thunderheadeng.scene3d.picking;

/** Decides which objects and which kinds of geometry a pick may hit. */
public interface IIsectFilter {
    boolean acceptPickObjType(Class<?> type);

    boolean acceptPickObject(Object obj);

    boolean acceptGeomType(Object source, GeomType type);
}
