/*
 * Edits tree node names in place: the field starts with the name the node's entry point reports,
 * the editing icon is decorated like the renderer's, and renaming needs exactly one selected node
 * whose entry point allows it.
 */
package merlin.treeview;

import java.awt.Component;
import java.util.Collection;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;

@SuppressWarnings("serial")
public class CellEditor extends DefaultTreeCellEditor implements TreeCellEditor {

	private final MerlinData d_data;

	public CellEditor(MerlinData md, TreeView tree, CellRenderer ren) {
		super(tree, ren);
		d_data = md;
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

		IMerlinObj obj = (IMerlinObj)value;

		TVEntryPoint<Object> ep = Util.getEP(value);
		String name = "";
		if (ep!=null) name = ep.getName(d_data, obj);
		// The name string, not the node, goes to the default editor, so the field shows the entry
		// point's name; a node with no entry point starts empty.
		Component c = super.getTreeCellEditorComponent(tree, name, isSelected, expanded, leaf, row);

		// decorate

		if (ep!=null) {
			boolean vis = ep.isVisible(d_data, obj);
			// Index 0 of the decorated icons is for visible nodes and index 1 is for hidden ones.
			int iconix = vis ? 0 : 1;

			Collection<? extends SimError> errors = ep.getErrors(d_data, obj);
			Icon[] icons = guiUtil.decorateIcons(d_data, ep, () -> {
				tree.repaint();
				}, c, obj, errors);
			editingIcon = icons[iconix];
		}

		return c;
	}

	@Override
	public boolean isCellEditable(EventObject evt) {

		TreeView t = (TreeView)tree;
			if (t.getSelectionCount()!=1) {
			// multiple selection. don't allow renaming
				return false;
			}

		// The node checked is the single selected path's last component, which need not be the
		// node under the event.
		IMerlinObj sel = (IMerlinObj)t.getSelectionPath().getLastPathComponent();

			TVEntryPoint<Object> ep = Util.getEP(sel);
		return super.isCellEditable(evt) && ep!=null && ep.canRename(d_data, sel);
	}

}
