// Small replacement of the vendor class thunderheadeng.geometry.BoundingSphere, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;
import thunderheadeng.geometry.search.*;
import thunderheadeng.geometry.objs.*;
import thunderheadeng.geometry.objs.elem.*;
import thunderheadeng.geometry.objs.node.*;
import thunderheadeng.geometry.objs.transform.*;
import thunderheadeng.geometry.nmt.*;
import thunderheadeng.geometry.manip.*;

public class BoundingSphere implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;
}
