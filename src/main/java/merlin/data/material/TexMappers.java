/*
 * Builds planar texture-coordinate mappers that all share one serializable size function, which
 * reports a material's width and height in the geometry length unit. Materials that are not
 * Material instances are given a size of 1 by 1. After deserialization the size function resolves
 * back to the shared instance, so every mapper keeps pointing at one object.
 */
package merlin.data.material;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.Geometry;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

public class TexMappers {
    static final long serialVersionUID = 1L;

    public static PlanarCoordMapper newPlanarCoordMapper(Point3d texOrigin) {
        return new PlanarCoordMapper(MatSizeRetriever.INSTANCE, texOrigin);
    }

    private static class MatSizeRetriever implements Serializable, Function<IMaterial, Point2d> {
        private static final long serialVersionUID = 9036542564056965835L;
        public static final MatSizeRetriever INSTANCE = new MatSizeRetriever();

        @Override
        public Point2d apply(IMaterial m) {
            // Any other IMaterial gets a unit size, so the mapper still has a width and height to
            // work with.
            if (!(m instanceof Material))
                return new Point2d(1, 1);

            Material mat = (Material) m;

            return new Point2d(mat.getWidth().getValue(Geometry.LENGTH_UNIT), mat.getHeight().getValue(Geometry.LENGTH_UNIT));
        }

        /**
         * Deserialization hands back the shared INSTANCE instead of a new copy, so the singleton
         * holds across save and load.
         */
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }
}
