// Small replacement of the vendor class thunderheadeng.geometry.TrimmedCurve3D, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The part of a curve between two of its parameters, re-run from 0 to 1. */
public class TrimmedCurve3D implements IParametric3D {
    private static final long serialVersionUID = 1L;

    public final IParametric3D curve;
    public final double t0, t1;

    public TrimmedCurve3D(IParametric3D curve, double t0, double t1) {
        this.curve = curve;
        this.t0 = t0;
        this.t1 = t1;
    }

    @Override public Point3d get(double t) { return curve.get(t0 + (t1 - t0) * t); }

    @Override public Vector3d getTangent(double t) {
        Vector3d v = curve.getTangent(t0 + (t1 - t0) * t);
        v.scale(t1 - t0);
        return v;
    }

    @Override public boolean isLinear() { return curve.isLinear(); }
    @Override public TrimmedCurve3D transform(Matrix4d m) { return new TrimmedCurve3D(curve.transform(m), t0, t1); }
    @Override public TrimmedCurve3D reverse() { return new TrimmedCurve3D(curve, t1, t0); }
}
