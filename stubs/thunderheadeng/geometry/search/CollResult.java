// Small replacement of the vendor class thunderheadeng.geometry.search.CollResult, written from its callers.
package thunderheadeng.geometry.search;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;
import thunderheadeng.geometry.*;
import thunderheadeng.geometry.objs.*;
import thunderheadeng.geometry.objs.elem.*;
import thunderheadeng.geometry.objs.node.*;
import thunderheadeng.geometry.objs.transform.*;
import thunderheadeng.geometry.nmt.*;
import thunderheadeng.geometry.manip.*;

public class CollResult<T, U extends T> implements IResult<T> {
}
