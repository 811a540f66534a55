// Small replacement of the vendor class thunderheadeng.gui.AbstractDnDTree, written from its callers.
package thunderheadeng.gui;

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

    public AbstractDnDTree(IDnDTreeModel model) {
        super(model);
        d_dndModel = model;
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new Handler());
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
