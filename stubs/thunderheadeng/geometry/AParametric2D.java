// Small replacement of the vendor class thunderheadeng.geometry.AParametric2D, written from its callers.
package thunderheadeng.geometry;

/** Base of 2D curves: not linear unless told. */
public abstract class AParametric2D implements IParametric2D {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isLinear() {
        return false;
    }
}
