// Small replacement of the vendor class thunderheadeng.geometry.objs.LineSeg, written from its callers.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;
import thunderheadeng.geometry.*;
import thunderheadeng.geometry.search.*;
import thunderheadeng.geometry.objs.elem.*;
import thunderheadeng.geometry.objs.node.*;
import thunderheadeng.geometry.objs.transform.*;
import thunderheadeng.geometry.nmt.*;
import thunderheadeng.geometry.manip.*;

public class LineSeg extends APrimitive implements ICurve {
}
