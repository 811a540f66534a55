// Small replacement of the vendor class thunderheadeng.delaunay.Mesh, written from its callers.
package thunderheadeng.delaunay;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;

public class Mesh implements Serializable {
    private static final long serialVersionUID = 1L;
}
