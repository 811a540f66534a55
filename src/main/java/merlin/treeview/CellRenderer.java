package merlin.treeview;

import java.awt.Component;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

import merlin.data.MerlinData;
import merlin.gui.guiUtil;

public class CellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = -4538221020893152290L;

	private final MerlinData d_data;

	public CellRenderer(MerlinData data) { d_data = data; }

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		// render with an empty label; the decoration fills in the actual text and icon
		Component c = super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);

		// Decoration may finish later, so the callback asks the model to fire a node change for
		// this value before repainting, letting the row size be recomputed.
		Runnable redecorate = () -> {
			if (!tree.isDisplayable())
			// in case tree has already been removed from GUI
				return;

			// tell tree this object will need to be redecorated
			TreeModel model = tree.getModel();
			if (model instanceof Model)
				((Model)model).fireDecorationChanged(Collections.singleton(value));

			// this will trigger a repaint request, which will call this method again
			tree.repaint();
		};
		guiUtil.decorateCellRenderer(d_data, redecorate, value, this, sel, hasFocus);

		return c;
	}

}
