// Small replacement of the vendor class thunderheadeng.scene3d.tools.transform.ITransformMgr, written from its callers.
package thunderheadeng.scene3d.tools.transform;

import java.util.function.IntFunction;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;

/** What a transform tool drives: the transform of the selection, its preview, commit and cancel. */
public interface ITransformMgr {
    /** The tool using it became current. */
    void activate();

    /** The tool using it stopped being current. */
    void deactivate();

    /** Sets the transform (by copy index) and shows it. */
    void modify(IntFunction<ITransform> xform);

    /** The degrees of freedom the selection allows. */
    IDOF getDOF();

    boolean isTransformValid();

    /** Applies the transform; postOp runs afterwards. */
    void commit(Runnable postOp);

    void cancel();
}
