// Small replacement of the vendor class thunderheadeng.gui.AbstractDnDTree, written from its callers.
package thunderheadeng.gui;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Tree whose selected nodes can be dragged onto a node or between nodes; the model says what
 * may be dropped where and does the move.
 */
public class AbstractDnDTree extends JTree {
    private static final long serialVersionUID = 1L;

    private final IDnDTreeModel d_dndModel;
    private IDnDTreeModel.IDragPacket d_packet;
    private boolean d_selectNodeOnCollapse = true;
    private transient boolean d_keepSelection;

    public AbstractDnDTree(IDnDTreeModel model) {
        super(model);
        d_dndModel = model;
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new Handler());
    }

    /**
     * With false, collapsing a node leaves the selection as it is; JTree otherwise replaces the
     * selected descendants by the collapsed node.
     */
    public void setSelectNodeOnCollapse(boolean select) {
        d_selectNodeOnCollapse = select;
    }

    @Override
    protected void setExpandedState(TreePath path, boolean state) {
        d_keepSelection = !state && !d_selectNodeOnCollapse;
        try {
            super.setExpandedState(path, state);
        } finally {
            d_keepSelection = false;
        }
    }

    @Override
    protected boolean removeDescendantSelectedPaths(TreePath path, boolean includePath) {
        if (d_keepSelection)
            return false;
        return super.removeDescendantSelectedPaths(path, includePath);
    }

    /** The path of the row at y, wherever x is across the row; null below or above all rows. */
    public TreePath getExtendedPathForLocation(int x, int y) {
        int row = getClosestRowForLocation(x, y);
        if (row < 0)
            return null;
        Rectangle r = getRowBounds(row);
        if (r == null || y < r.y || y >= r.y + r.height)
            return null;
        return getPathForRow(row);
    }

    private class Handler extends TransferHandler {
        private static final long serialVersionUID = 1L;
        private final DataFlavor d_flavor = new DataFlavor(IDnDTreeModel.IDragPacket.class, "tree nodes");

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            TreePath[] paths = getSelectionPaths();
            if (paths == null || paths.length == 0)
                return null;
            d_packet = d_dndModel.preparePacket(Arrays.asList(paths));
            IDnDTreeModel.IDragPacket packet = d_packet;
            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] { d_flavor };
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return d_flavor.equals(flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) {
                    return packet;
                }
            };
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            d_packet = null;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (d_packet == null || !support.isDrop() || !(support.getDropLocation() instanceof JTree.DropLocation))
                return false;
            JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
            TreePath path = loc.getPath();
            if (path == null)
                return false;
            Object target = path.getLastPathComponent();
            if (loc.getChildIndex() < 0 && d_dndModel.isLeaf(target) && !d_dndModel.isLeafDroppable(target))
                return false;
            for (TreePath p : d_packet.getPaths())
                if (p.isDescendant(path))
                    return false;
            return d_dndModel.canDrop(d_packet, target);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support))
                return false;
            JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
            Object target = loc.getPath().getLastPathComponent();
            if (loc.getChildIndex() < 0)
                d_dndModel.drop(d_packet, target);
            else
                d_dndModel.drop(d_packet, target, loc.getChildIndex());
            return true;
        }
    }
}
