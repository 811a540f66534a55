// Small replacement of the vendor class thunderheadeng.geometry.SerShape, written from its callers.
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.Serializable;

/** A java.awt shape kept in serializable form (its path). */
public class SerShape implements Serializable {
    private static final long serialVersionUID = 1L;

    public final SerPathIterator path;

    public SerShape(Shape shape) {
        this.path = new SerPathIterator(shape.getPathIterator(null));
    }

    public Shape toShape() {
        Path2D.Double p = new Path2D.Double(path.windingRule);
        p.append(path.iterator(), false);
        return p;
    }
}
