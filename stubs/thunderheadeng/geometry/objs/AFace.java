// Small replacement of the vendor class thunderheadeng.geometry.objs.AFace, written from its callers.
package thunderheadeng.geometry.objs;

/** Base of face primitives. */
public abstract class AFace extends APrimitive implements IFace {
    private static final long serialVersionUID = 1L;

    @Override
    public abstract IFace optimize(IPointOptimizer pointOptimizer);
}
