// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.TransformUtil, written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.Plane3d;

/** Making and combining transforms. */
public final class TransformUtil {
    private TransformUtil() {}

    public static final ITransform IDENTITY = new TranslateXform(0, 0, 0);
    public static final TransformInfo IDENTITY_INFO = new TransformInfo(IDENTITY);

    /** Accepts transforms that scale. */
    public static final Predicate<ITransform> SCALING_FILTER = x -> x instanceof ScaleXform && !x.isIdentity();

    public static ITransform translate(double x, double y, double z) {
        return new TranslateXform(x, y, z);
    }

    public static ITransform translate(Tuple3d t) {
        return new TranslateXform(t.x, t.y, t.z);
    }

    public static ITransform rotate(double ax, double ay, double az, double angle) {
        return new RotateXform(ax, ay, az, angle);
    }

    public static ITransform mirror(Plane3d plane) {
        return new MirrorXform(plane);
    }

    /** first applied after second. */
    public static ITransform concat(ITransform first, ITransform second) {
        if (second.isIdentity()) return first;
        if (first.isIdentity()) return second;
        List<ITransform> parts = new ArrayList<>();
        parts.addAll(components(first));
        parts.addAll(components(second));
        return new Concat(parts);
    }

    /** The simple transforms making up a transform, applied last to first (matrix order). */
    public static List<ITransform> components(ITransform x) {
        return x instanceof Concat ? ((Concat) x).parts : Collections.singletonList(x);
    }

    /** The last applied of the transform's parts that the filter accepts (searching last to first), or null. */
    public static ITransform findTransformLastToFirst(ITransform x, Predicate<? super ITransform> filter) {
        List<ITransform> parts = components(x);
        for (ITransform p : parts) if (filter.test(p)) return p;
        return null;
    }

    /** Transforms applied one after another; parts are kept in matrix order (the last part applies first). */
    static final class Concat implements ITransform {
        private static final long serialVersionUID = 1L;
        final List<ITransform> parts;

        Concat(List<ITransform> parts) {
            this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
        }

        @Override public Matrix4d toMatrix(boolean inverse) {
            Matrix4d m = new Matrix4d();
            m.setIdentity();
            for (ITransform p : parts) m.mul(p.toMatrix(false));
            if (inverse) m.invert();
            return m;
        }

        @Override public boolean isInvertible() {
            for (ITransform p : parts) if (!p.isInvertible()) return false;
            return true;
        }
    }
}
