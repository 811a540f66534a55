// Small replacement of the vendor class thunderheadeng.gui.IDnDTreeModel, written from its callers.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Tree model whose nodes can be dragged and dropped (see {@link AbstractDnDTree}). */
public interface IDnDTreeModel extends TreeModel {

    /** What is being dragged. */
    interface IDragPacket {
        List<TreePath> getPaths();
    }

    /** A packet of the dragged paths. */
    class DefaultDragPacket implements IDragPacket {
        private final List<TreePath> d_paths;

        public DefaultDragPacket(List<TreePath> paths) {
            d_paths = Collections.unmodifiableList(new ArrayList<>(paths));
        }

        @Override
        public List<TreePath> getPaths() {
            return d_paths;
        }
    }

    /** The packet of a drag of these paths. */
    IDragPacket preparePacket(List<? extends TreePath> dragPaths);

    /** Whether things may be dropped onto the leaf. */
    boolean isLeafDroppable(Object leaf);

    boolean canDrop(IDragPacket packet, Object target);

    /** Drops the packet into target, at the child index insertPos. */
    void drop(IDragPacket packet, Object target, int insertPos);

    /** Drops the packet onto target. */
    void drop(IDragPacket packet, Object target);

    boolean isDragging();
}
