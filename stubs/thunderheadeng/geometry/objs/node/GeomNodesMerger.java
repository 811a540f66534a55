// Small replacement of the vendor class thunderheadeng.geometry.objs.node.GeomNodesMerger, written from its callers.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

/** Gathers nodes into one node. */
public class GeomNodesMerger {
    private final List<IGeomNode> d_nodes = new ArrayList<>();

    /** Adds a node holding numPrims primitives. */
    public void add(IGeomNode node, int numPrims) {
        if (node != null && numPrims != 0) d_nodes.add(node);
    }

    public IGeomNode finish() {
        if (d_nodes.isEmpty()) return GeomNodeUtil.EMPTY_NODE;
        if (d_nodes.size() == 1) return d_nodes.get(0);
        return GeomNodeUtil.newNode(d_nodes);
    }
}
