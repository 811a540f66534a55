// Small replacement of the vendor class thunderheadeng.units.UnitPoint3D, written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

/** A point with its length unit. Immutable. */
public class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double d_x, d_y, d_z;
    private final Unit d_unit;

    public UnitPoint3D(double x, double y, double z, Unit unit) {
        d_x = x;
        d_y = y;
        d_z = z;
        d_unit = unit;
    }

    public UnitPoint3D(Tuple3d p, Unit unit) {
        this(p.x, p.y, p.z, unit);
    }

    /** The point of the coordinates, in the unit of x. */
    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
        this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
    }

    /** The point given in one unit as a point in another. */
    public static UnitPoint3D convert(Tuple3d p, Unit from, Unit to) {
        return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to),
            UnitDouble.convert(p.z, from, to), to);
    }

    /** This point in another unit. */
    public UnitPoint3D convert(Unit to) {
        return convert(new Point3d(d_x, d_y, d_z), d_unit, to);
    }

    public Unit getUnit() {
        return d_unit;
    }

    public double x() {
        return d_x;
    }

    public double y() {
        return d_y;
    }

    public double z() {
        return d_z;
    }

    public UnitDouble xu() {
        return new UnitDouble(d_x, d_unit);
    }

    public UnitDouble yu() {
        return new UnitDouble(d_y, d_unit);
    }

    public UnitDouble zu() {
        return new UnitDouble(d_z, d_unit);
    }

    public Point3d getValue(Unit unit) {
        return getPoint3dValue(unit);
    }

    public Point3d getPoint3dValue(Unit unit) {
        return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
            UnitDouble.convert(d_z, d_unit, unit));
    }

    public Vector3d getVector3dValue(Unit unit) {
        return new Vector3d(getPoint3dValue(unit));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UnitPoint3D))
            return false;
        UnitPoint3D o = (UnitPoint3D) obj;
        return d_unit.isCompatible(o.d_unit) && getPoint3dValue(d_unit).equals(o.getPoint3dValue(d_unit));
    }

    @Override
    public int hashCode() {
        return getPoint3dValue(d_unit.getStandardUnit()).hashCode();
    }

    @Override
    public String toString() {
        return "(" + d_x + ", " + d_y + ", " + d_z + ") " + d_unit;
    }
}
