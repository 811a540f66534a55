/*
 * Shows the current priority order of objects of one class as a clickable HTML label and lets the
 * user reorder it in a modal table dialog. The available objects are the deep members of the root
 * that pass the filter, sorted by the sorter; they are recomputed whenever a data event affects
 * that class, and the stored priority is then pruned to the objects still available. Clicking the
 * label opens the dialog with the current priority first and the other available objects after it.
 * Accepting a changed order stores it, marks the panel modified and touches it through the panel's
 * comm. A null priority stands for a mixed selection.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;

@SuppressWarnings("rawtypes")
public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {

	private static final long serialVersionUID = 5777707841251118554L;
	
	private final MerlinData d_data;
	private boolean d_modified = false;
	
	private final JEditorPane d_editor;
	private final String d_desc;
	private final String d_emptyDesc;
	private final String d_nonApplicableDesc;
	
	private final Composite<? extends ICompElement> d_root;
	private final Class<T> d_clazz;
	private Predicate<T> d_filter;
	private Comparator<T> d_sorter;
	
	/**
	 * Rebuilt by updateAvailable, which the constructor calls, so it is non-null by the time
	 * updateDesc reads it.
	 */
	private List<T> d_availObjs;
	private List<T> d_objs;

	private boolean applicable = true;

	public PriorityChooser(MerlinData md, String desc, String emptyDesc, String nonApplicableDesc, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<T> availFilter) {
		
		d_data = md;
		
		d_desc = desc;
		d_emptyDesc = emptyDesc;
		d_nonApplicableDesc = nonApplicableDesc;
		d_root = root;
		d_clazz = clazz;
		d_sorter = (Comparator<T>)ObjSorter.INSTANCE;
		// Starts as an immutable empty list; updateAvailable copies the list before pruning it
		// only when it is non-empty, so this list is never changed.
		d_objs = Collections.emptyList(); // null indicates mixed selection 
		d_filter = (availFilter == null) ? Filters.acceptAll(clazz) : availFilter;
		
		d_editor = guiUtil.getHtmlLabel("", e -> edit());
		
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_editor, 1.0);
		gb.finalizeRows();
		
		d_data.getEvents().addObserver(this);
		updateAvailable();
	}
	
	public void setSorter(Comparator<T> sorter) {
		d_sorter = sorter;
		updateAvailable();
	}

	private void edit() {

		List<T> fullPriority = new ArrayList<>(d_availObjs.size());
		
		// The current priority comes first, followed by the remaining available objects.
		if (d_objs != null) {
			fullPriority.addAll(d_objs);
		}
		for(T obj:d_availObjs) {
			if (d_objs != null && d_objs.contains(obj)) continue;
			fullPriority.add(obj);
		}

		Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class,this);
		EditDlg<T> dlg = new EditDlg(parent,d_desc,d_root,d_clazz,d_sorter,fullPriority);
		
		// Any result other than 1 is treated as a cancel and leaves the priority unchanged.
		if (dlg.doModal() != 1) return;

		List<T> result = dlg.get();
		// An unchanged order is not reported as a modification.
		if (result.equals(fullPriority)) return;
		
		// setPriority clears the modified flag, so the flag must be set after this call and not
		// before it.
		setPriority(result);
		d_modified = true;
		getComm().touch(this);

	}

	@Override
	public void update(Events events) {
		if (events.isAffected(d_clazz)) {
			updateAvailable();
		}
	}

	public void updateAvailable() {
		d_availObjs = getAllAvailableObjs();
		// The copy keeps retainAll from changing the list handed to setPriority. Objects no longer
		// available are dropped from the priority while its order is kept.
		if (d_objs != null && !d_objs.isEmpty()) {
			d_objs = new ArrayList<>(d_objs);
			d_objs.retainAll(d_availObjs);
		}
		updateDesc();		
	}
	
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		super.setModified(modified);
	}
	
	@Override
	public boolean isModified() {
		return d_modified;
	}
	
	/**
	 * A null filter becomes accept-all. Passing the same filter instance again skips the
	 * recompute, so a predicate whose behaviour changes needs a new instance or a call to
	 * updateAvailable.
	 */
	public void setFilter(Predicate<T> filter) {
		if (filter == null) filter = Filters.acceptAll();
		if (d_filter == filter) return;
		d_filter = filter;
		updateAvailable();
	}
	
	private List<T> getAllAvailableObjs() {

		List<T> all = new ArrayList<>();
		for(T obj:d_root.getDeepMembers(d_clazz)) {
			if (d_filter.test(obj)) all.add(obj);
		}
		
		Collections.sort(all,d_sorter);
		return all;
		
	}
	
	/**
	 * Stores the list as given, so later pruning by updateAvailable works on a copy of it. Null
	 * marks a mixed selection. The modified flag is cleared because this sets a baseline rather
	 * than recording a user edit.
	 */
	public void setPriority(List<T> objs) {
		d_objs = objs;
		updateDesc();
		d_modified = false;
	}
	
	public List<T> getPriority() {
		return d_objs;
	}
	
	public void setApplicable(boolean applicable) {
		this.applicable = applicable;
		updateDesc();
	}

	private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
		public static final ObjSorter<?> INSTANCE = new ObjSorter<>();

		@Override
		public int compare(T o1, T o2) {
			return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
		}
	}

	/**
	 * A mixed selection is checked first, so it shows even when the panel is not applicable. Names
	 * are joined with "; ", for example "A; B; C".
	 */
	protected void updateDesc() {
		
		String desc = null;
		if (d_objs == null) {
			desc = Intl.intl("[mixed]"); 
		} else if (!applicable) {
			desc = "[" + d_nonApplicableDesc + "]"; 
		} else if (d_objs.isEmpty()) {
			desc = "[" + d_emptyDesc + "]"; 
		} else {
			desc = "";
			for(T obj:d_objs) {
				if (!desc.isEmpty()) desc += "; ";
				desc += MerlinUtil.getName(obj);
			}
		}

		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// Trimmed to a width of 100 using the label's font. When text is cut, the full text goes
		// into the tooltip, and a stale tooltip is cleared otherwise.
		String displayDesc = guiUtil.shorten(desc, 100, fm);
		boolean isShortened = !displayDesc.equals(desc);
		// Only shown as a link when there is something to choose and the panel is applicable.
		// Otherwise it stays plain text.
		if (!d_availObjs.isEmpty() && applicable) {
			displayDesc = "<html><a href=\"blank\">" + displayDesc +"</a></html>";
		}
		
		d_editor.setText(displayDesc);
		if (isShortened) {
			d_editor.setToolTipText(desc);
		} else {
			d_editor.setToolTipText(null);
		}
		
	}

	/**
	 * Modal dialog with a one-column table holding one object per row, in priority order. It has
	 * move up and move down buttons and a button that re-sorts all rows with the chooser's sorter.
	 */
	private static class EditDlg<T extends IMerlinObj> extends guiDialog {

		private static final long serialVersionUID = -6860102906872540439L;

		private Composite<? extends ICompElement> d_root;
		private final guiTable d_table;
		
		@SuppressWarnings("unchecked")
		public EditDlg(Window parent, String desc, Composite<? extends ICompElement> root, Class<T> type, Comparator<T> sorter, List<T> priority) {
			super(parent, desc, 9);
			setResizable(true);
			
			d_root = root;

			JButton up = new JButton(Intl.intl("Move Up"));
			up.addActionListener(new PriorityButtonListener(-1));

			JButton down = new JButton(Intl.intl("Move Down"));
			down.addActionListener(new PriorityButtonListener(1));

			JButton sortDown = new JButton(Intl.intl("Sort top-down"));
			sortDown.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					List<T>objs = EditDlg.this.get();
					Collections.sort(objs,sorter);
					EditDlg.this.set(objs);
				}
			});
			
			// One row per object in the starting list. set and get both assume the row count never
			// changes.
			guiDefaultTableModel model = new guiDefaultTableModel(priority.size(), 1, false, priority.size(), false, 1);
			model.setColumnClass(type);
			d_table = new guiTable(model, 16);
			d_table.getColumnModel().getColumn(0).setHeaderValue(desc);
			d_table.setDefaultRenderer(type, new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 6588290907242155103L;
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					setText(MerlinUtil.getName((IMerlinObj)value));
					return this;
				}
			});
			// The column is read-only, so the order can only be changed through the buttons.
			d_table.setColumnEditable(0, false);
			JScrollPane sp = new JScrollPane(d_table);

			guiPanel pnl = getDialogPane();
			pnl.setLayout(new MigLayout("insets 0, gap 6"));
			pnl.add(sp, "grow, span, wrap");
			pnl.add(up, "grow");
			pnl.add(down, "grow, wrap");
			pnl.add(sortDown,"span, grow 0, align center, wrap");
			
			set(priority);

			d_table.autoSizeColumns();
			sp.setPreferredSize(new Dimension(sp.getPreferredSize().width,200));
			
			d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateButtonStates(up,down);
				}
			});
			
			updateButtonStates(up,down);
		}

		/**
		 * Moves the selected rows as one block by one step. A direction of -1 moves up and 1 moves
		 * down.
		 */
		private class PriorityButtonListener implements ActionListener {

			private final int d_dir;
			
			public PriorityButtonListener(int dir) {
				d_dir = dir;
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				List<T> priority = EditDlg.this.get();
				
				// The buttons are enabled only while rows are selected, so this array is not empty
				// here.
				int[] selRows = d_table.getSelectedRows();
				Arrays.sort(selRows);
				
				// For a five-item list with rows {1,2} selected, up gives 0 and down gives
				// 2-2+2=2. After the two items are removed the list has three items, and inserting
				// at 2 puts them at rows 2 and 3. Non-contiguous rows such as {0,2} are gathered
				// into one block.
				int insertIx = (d_dir == -1) ? selRows[0]-1 : selRows[selRows.length-1] - selRows.length + 2; 
				// Clamps the block to the ends of the list. Moving rows {3,4} of five down gives
				// 4, which is clamped to 5-2=3, so the block stays at the bottom.
				if (insertIx < 0) {
					insertIx = 0;
				} else if (insertIx >= priority.size() - selRows.length) {
					insertIx = priority.size() - selRows.length;
				}
				
				List<T> modObjs = new ArrayList<>(selRows.length);
				for(int selRow:selRows) {
					modObjs.add(priority.get(selRow));
				}
				
				priority.removeAll(modObjs);
				priority.addAll(insertIx,modObjs);
				
				EditDlg.this.set(priority);
				// Reselects the moved block at its new position so repeated clicks keep moving it.
				d_table.setRowSelectionInterval(insertIx,insertIx + modObjs.size() - 1);
			}
			
		}

		private void updateButtonStates(JButton up, JButton down) {
			boolean enabled = d_table.getSelectedRowCount() > 0;
			up.setEnabled(enabled);
			down.setEnabled(enabled);
		}
		
		@SuppressWarnings("unchecked")
		public void set(List<T> priority) {
			// Writes the objects into rows 0..n-1 in order. The list must have exactly as many
			// entries as the table has rows.
			guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
			for(int m = 0; m < priority.size(); ++m) {
				model.setValueAt(priority.get(m),m,0);
			}
		}
		
		@SuppressWarnings({ "unchecked"})
		public List<T> get() {
			// Returns a fresh list read from the table, so callers can sort or edit it without
			// touching the table.
			List<T> newPriority = new ArrayList<>(d_table.getModel().getRowCount());
			for(int m = 0; m < d_table.getModel().getRowCount(); ++m) {
				T obj = (T)d_table.getModel().getValueAt(m, 0);
				newPriority.add(obj);
			}
			return newPriority;
		}
	}
}
