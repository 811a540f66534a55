// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.ScaleXform, written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;
import thunderheadeng.geometry.*;
import thunderheadeng.geometry.search.*;
import thunderheadeng.geometry.objs.*;
import thunderheadeng.geometry.objs.elem.*;
import thunderheadeng.geometry.objs.node.*;
import thunderheadeng.geometry.nmt.*;
import thunderheadeng.geometry.manip.*;

public class ScaleXform implements ITransform {
}
