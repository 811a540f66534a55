// Small replacement of the vendor class thunderheadeng.scene3d.geom.IDisplayProps, written from its callers.
package thunderheadeng.scene3d.geom;

/** Display settings that shape the geometry built for display and picking. */
public interface IDisplayProps {
    /** Allowed chord error when curves are turned into segments. */
    double getCurveError();

    /** Allowed error when curved faces are turned into triangles. */
    double getFaceError();

    /** Whether the given object is drawn as wireframe. */
    boolean isWireframe(Object context);
}
