package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Asks for the name of a new group and the group it goes into: one of the given roots or a group
 * inside them (groups of the given class that the filter accepts), listed as a tree.
 */
public class NewGroupDlg<T extends Composite> extends guiDialog {
	private static final long serialVersionUID = 1L;

	private static final int INDENT = 14;

	private final guiTextField d_nameFld = new guiTextField();
	private final guiComboBox<T> d_parentCB = new guiComboBox<>();
	/**
	 * Keyed by identity, so equal but distinct groups each keep their own depth. It also serves as
	 * the set of groups already walked and of groups that may be selected.
	 */
	private final Map<T, Integer> d_depth = new IdentityHashMap<>();

	/**
	 * @param typeName what the new group is called, e.g. "Group Node"; its first name is made from
	 *            it
	 */
	public NewGroupDlg(JFrame owner, MerlinData md, Collection<? extends T> roots, Composite<?> defRoot,
			Class<T> clazz, Predicate<? super T> filter, String typeName) {
		super(owner, String.format(Intl.intl("New %s"), typeName), OK | CANCEL);

		List<T> parents = new ArrayList<>();
		// Held while walking the members, so the group tree cannot change during the walk.
		try (MerlinData.ReadLock lock = md.lockRead()) {
			for (T root : roots)
				addTree(root, 0, parents, clazz, filter);
		}
		d_parentCB.setItems(parents);
		d_parentCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value == null ? "" : MerlinUtil.getName(value), index,
						isSelected, cellHasFocus);
				// Swing renders the closed box with index -1, so the selected group shows
				// unindented. A value not in d_depth gets no indent.
				Integer depth = value == null ? null : d_depth.get(value);
				// the tree shows in the open list only
				setBorder(javax.swing.BorderFactory.createEmptyBorder(0,
						index >= 0 && depth != null ? depth * INDENT : 0, 0, 0));
				return this;
			}
		});
		// defRoot is selected only if it was listed, that is, the filter accepted it. With no
		// groups listed nothing is selected and validateData refuses.
		if (defRoot != null && d_depth.containsKey(defRoot))
			d_parentCB.setSelectedItem(defRoot);
		else if (!parents.isEmpty())
			d_parentCB.setSelectedIndex(0);

		// Starts as the type name, all selected, so typing replaces it.
		d_nameFld.setText(typeName);
		d_nameFld.setColumns(20);
		d_nameFld.selectAll();

		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
		gb.addRow(Intl.intl("Parent Group:"), d_parentCB, 1.0);
		gb.finalizeRows();
		setDialogComponent(pnl);
	}

	@SuppressWarnings("unchecked")
	private void addTree(T group, int depth, List<T> out, Class<T> clazz, Predicate<? super T> filter) {
		// A group reached a second time is skipped, which also stops endless recursion if groups
		// contain each other.
		if (d_depth.containsKey(group))
			return;
		// A rejected group is not listed, but its members are still walked and keep its depth + 1.
		// So a member of a rejected root is indented 14 pixels.
		if (filter == null || filter.test(group)) {
			out.add(group);
			d_depth.put(group, depth);
		}
		// Only members of clazz are walked; other members are not searched.
		for (Object member : group.getMembers()) {
			if (clazz.isInstance(member))
				addTree((T) member, depth + 1, out, clazz, filter);
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// The name is trimmed, so a name of only blanks counts as empty.
		if (getNewGroupName().isEmpty()) {
			if (showWarn)
				showInvalidEntryMessage(this, Intl.intl("The name must not be empty."));
			return false;
		}
		if (getParentGroup() == null) {
			if (showWarn)
				showInvalidEntryMessage(this, Intl.intl("Choose the group to add the new group to."));
			return false;
		}
		return super.validateData(showWarn, allowModify);
	}

	/** The group the new group goes into. */
	@SuppressWarnings("unchecked")
	public T getParentGroup() {
		return (T) d_parentCB.getSelectedItem();
	}

	public String getNewGroupName() {
		return d_nameFld.getText().trim();
	}
}
