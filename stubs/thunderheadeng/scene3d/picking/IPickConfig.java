// Small replacement of the vendor class thunderheadeng.scene3d.picking.IPickConfig, written from its callers.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** One group of pickable objects, limited to a clipping region. */
public interface IPickConfig {
    ConvexHull getClippingRegion();

    void find(ITest<AABox> test, IResult<IPickable> result, boolean quick);
}
