// Small replacement of the vendor class thunderheadeng.delaunay.GeomTests, written from its callers.
package thunderheadeng.delaunay;

import java.io.Serializable;
import java.util.*;
import javax.vecmath.*;

public class GeomTests {
}
