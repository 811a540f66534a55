// Small replacement of the vendor class thunderheadeng.geometry.nmt.EdgeUse, written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;
import thunderheadeng.geometry.*;
import thunderheadeng.geometry.search.*;
import thunderheadeng.geometry.objs.*;
import thunderheadeng.geometry.objs.elem.*;
import thunderheadeng.geometry.objs.node.*;
import thunderheadeng.geometry.objs.transform.*;
import thunderheadeng.geometry.manip.*;

public class EdgeUse implements Serializable {
    private static final long serialVersionUID = 1L;
}
