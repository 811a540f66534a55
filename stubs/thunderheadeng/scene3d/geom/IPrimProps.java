// Small replacement of the vendor class thunderheadeng.scene3d.geom.IPrimProps, written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/** Display properties of a primitive: color, material, line and point style. Immutable. */
public interface IPrimProps extends Serializable {
    /** Solid line: repeat factor 1, all 16 pattern bits on. */
    int DEF_STIPPLE = 0x1FFFF;

    IPrimProps DEF = new GenericProps(Color.WHITE, null, 1, DEF_STIPPLE, 1, 0);

    Color getColor();

    IMaterial getMaterial();

    IPrimProps setColor(Color c);

    IPrimProps setMaterial(IMaterial mat);

    IPrimProps setOptions(int options);

    /** Common part: color and option bits. */
    abstract class AProps implements IPrimProps {
        private static final long serialVersionUID = 1L;

        protected Color d_color;
        protected int d_options;

        protected AProps(Color color, int options) {
            d_color = color;
            d_options = options;
        }

        @Override
        public Color getColor() {
            return d_color;
        }

        @Override
        public IMaterial getMaterial() {
            return null;
        }

        @Override
        public IPrimProps setMaterial(IMaterial mat) {
            return new GenericProps(d_color, mat, getEdgeWidth(), getStipple(), getPointSize(), d_options);
        }

        public double getEdgeWidth() {
            return 1;
        }

        public int getStipple() {
            return DEF_STIPPLE;
        }

        public double getPointSize() {
            return 1;
        }

        protected abstract AProps copy();

        @Override
        public IPrimProps setColor(Color c) {
            AProps p = copy();
            p.d_color = c;
            return p;
        }

        @Override
        public IPrimProps setOptions(int options) {
            AProps p = copy();
            p.d_options = options;
            return p;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || o.getClass() != getClass())
                return false;
            AProps p = (AProps) o;
            return Objects.equals(d_color, p.d_color) && d_options == p.d_options
                    && getMaterial() == p.getMaterial() && getEdgeWidth() == p.getEdgeWidth()
                    && getStipple() == p.getStipple() && getPointSize() == p.getPointSize();
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass(), d_color, d_options, System.identityHashCode(getMaterial()),
                    getEdgeWidth(), getStipple(), getPointSize());
        }
    }

    /** Props of a face. */
    class Face extends AProps {
        private static final long serialVersionUID = 1L;
        private final IMaterial d_material;

        public Face(Color color, IMaterial material, int options) {
            super(color, options);
            d_material = material;
        }

        @Override
        public IMaterial getMaterial() {
            return d_material;
        }

        @Override
        public IPrimProps setMaterial(IMaterial mat) {
            return new Face(d_color, mat, d_options);
        }

        @Override
        protected AProps copy() {
            return new Face(d_color, d_material, d_options);
        }
    }

    /** Props of an edge: width and stipple pattern. */
    class Edge extends AProps {
        private static final long serialVersionUID = 1L;
        private final double d_width;
        private final int d_stipple;

        public Edge(Color color, double width, int stipple, int options) {
            super(color, options);
            d_width = width;
            d_stipple = stipple;
        }

        /** A stipple value: each bit of the 16-bit pattern is drawn factor pixels long. */
        public static int makeStipple(int factor, short pattern) {
            return (factor << 16) | (pattern & 0xFFFF);
        }

        @Override
        public double getEdgeWidth() {
            return d_width;
        }

        @Override
        public int getStipple() {
            return d_stipple;
        }

        @Override
        protected AProps copy() {
            return new Edge(d_color, d_width, d_stipple, d_options);
        }
    }

    /** Props of a point: its size. */
    class Vertex extends AProps {
        private static final long serialVersionUID = 1L;
        private final double d_size;

        public Vertex(Color color, double size) {
            super(color, 0);
            d_size = size;
        }

        @Override
        public double getPointSize() {
            return d_size;
        }

        @Override
        protected AProps copy() {
            Vertex v = new Vertex(d_color, d_size);
            v.d_options = d_options;
            return v;
        }
    }

    /** Props for any kind of primitive. */
    class GenericProps extends AProps {
        private static final long serialVersionUID = 1L;
        private final IMaterial d_material;
        private final double d_edgeWidth;
        private final int d_stipple;
        private final double d_pointSize;

        public GenericProps(Color color, IMaterial material, double edgeWidth, int stipple, double pointSize,
                int options) {
            super(color, options);
            d_material = material;
            d_edgeWidth = edgeWidth;
            d_stipple = stipple;
            d_pointSize = pointSize;
        }

        @Override
        public IMaterial getMaterial() {
            return d_material;
        }

        @Override
        public double getEdgeWidth() {
            return d_edgeWidth;
        }

        @Override
        public int getStipple() {
            return d_stipple;
        }

        @Override
        public double getPointSize() {
            return d_pointSize;
        }

        @Override
        protected AProps copy() {
            return new GenericProps(d_color, d_material, d_edgeWidth, d_stipple, d_pointSize, d_options);
        }
    }
}
