// Small replacement of the vendor class thunderheadeng.scene3d.geom.UniformProps, written from its callers.
package thunderheadeng.scene3d.geom;

import java.util.Objects;

/** The same props for every primitive. */
public class UniformProps implements IPropsSrc {
    private static final long serialVersionUID = 1L;

    private final IPrimProps d_props;

    public UniformProps(IPrimProps props) {
        d_props = props;
    }

    @Override
    public IPrimProps get(int primIx) {
        return d_props;
    }

    @Override
    public int getUniformCount(int primIx, int maxCount) {
        return maxCount;
    }

    @Override
    public IPropsSrc subset(int offset, int count) {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UniformProps && Objects.equals(d_props, ((UniformProps) o).d_props);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(d_props);
    }
}
