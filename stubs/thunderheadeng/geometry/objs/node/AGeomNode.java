// Small replacement of the vendor class thunderheadeng.geometry.objs.node.AGeomNode, written from its callers.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;
import thunderheadeng.geometry.*;
import thunderheadeng.geometry.search.*;
import thunderheadeng.geometry.objs.*;
import thunderheadeng.geometry.objs.elem.*;
import thunderheadeng.geometry.objs.transform.*;
import thunderheadeng.geometry.nmt.*;
import thunderheadeng.geometry.manip.*;

public abstract class AGeomNode implements IGeomNode {
}
