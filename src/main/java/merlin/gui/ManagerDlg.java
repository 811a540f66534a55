package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * A dialog that manages a list of model objects: the list on the left with the actions below it,
 * and the editor of the selected object on the right. Edits of the selected object are validated
 * and committed when another object is selected, before an action runs and when the dialog closes.
 * Subclasses fill {@link #d_actions} (New first) and call {@link #init} before showing the dialog.
 */
public class ManagerDlg<T extends ICompElement, M extends ManagerDlg.IManager<T>> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The objects a manager dialog lists: how they are described, sorted and filtered.
	 */
	public interface IManager<T> {
		/** The text of the object in the list. */
		String describe(T obj);

		/** The objects that pass the filter, in list order. */
		Collection<T> getSorted();

		/** How many objects pass the filter. */
		int size();

		/** Keeps only the objects the filter accepts. */
		void filter(Predicate<T> filter);
	}

	/** The actions shown below the list; by default the first is New and the others need a selection. */
	protected Action[] d_actions;
	/** The list index of the object in the editor (-1 for none). */
	protected int d_edix = -1;

	private final Class<T> d_clazz;
	private final ManagerList<T> d_list;
	private final guiPanel d_btnPnl = new guiPanel(new GridLayout(0, 1, 0, 4));
	/** Shows the editor while it has an object, else an empty card. */
	private final guiPanel d_editorHolder = new guiPanel(new CardLayout());
	private MerlinData d_md;
	private M d_mgr;
	private IEditor<T> d_editor;
	/** Set while the selection is changed by the dialog itself. */
	private boolean d_adjusting = false;

	private final IEventObserver d_modelObserver = new IEventObserver() {
		@Override
		public void update(Events events) {
			// Events for other classes are ignored.
			IEventRecord<T> evt = events.getEvents(d_clazz);
			if (evt.isEmpty())
				return;
			// The added objects and the structural flag are taken here, so the later runnable only
			// uses these values.
			List<T> added = new ArrayList<>(evt.getAddedObjs());
			boolean structural = !added.isEmpty() || evt.hasRemovedObjs();
			Runnable r = () -> modelChanged(structural, added);
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}
	};

	public ManagerDlg(JFrame owner, String title, Class<T> clazz) {
		super(owner, title, CLOSE);
		d_clazz = clazz;
		d_list = new ManagerList<>();
		d_list.d_jlist.addListSelectionListener(e -> {
			// Changes still in progress and changes made by the dialog itself are ignored, so only
			// the user's own choices validate and commit edits.
			if (!e.getValueIsAdjusting() && !d_adjusting)
				selectionChanged();
		});

		guiPanel left = new guiPanel(new BorderLayout(0, 6));
		left.add(d_list, BorderLayout.CENTER);
		guiPanel btnWrap = new guiPanel(new BorderLayout());
		btnWrap.add(d_btnPnl, BorderLayout.NORTH);
		left.add(btnWrap, BorderLayout.SOUTH);

		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(8, 8));
		pane.add(left, BorderLayout.WEST);
		pane.add(d_editorHolder, BorderLayout.CENTER);
		setResizable(true);
	}

	/**
	 * Sets the data, the manager of the listed objects, the editor and the actions, and loads the
	 * list (nothing selected).
	 */
	public void init(MerlinData md, M mgr, IEditor<T> editor, Action[] actions) {
		// Stops observing the previous data, so calling init again does not observe two models.
		if (d_md != null)
			d_md.getEvents().removeObserver(d_modelObserver);
		d_md = md;
		d_mgr = mgr;
		d_editor = editor;
		d_actions = actions;

		d_editorHolder.removeAll();
		// Added first, so the card layout shows the empty card until an object is edited.
		d_editorHolder.add(new guiPanel(), "none");
		if (editor != null)
			d_editorHolder.add(editor.getEditorPanel(), "editor");
		d_btnPnl.removeAll();
		if (actions != null)
			for (Action a : actions)
				d_btnPnl.add(new JButton(a));

		if (md != null)
			md.getEvents().addObserver(d_modelObserver);

		// Keeps the reload from running selectionChanged while d_edix still refers to the old
		// list.
		d_adjusting = true;
		try {
			d_list.updateModelView(mgr);
			d_list.d_jlist.clearSelection();
		} finally {
			d_adjusting = false;
		}
		d_edix = -1;
		edit(null);
		updateActions();
		revalidate();
	}

	public ManagerList<T> getList() {
		return d_list;
	}

	public MerlinData getMerlinData() {
		// Before init the application's data is used.
		return d_md != null ? d_md : MerlinApp.getApp().getData();
	}

	/** An action named New... that saves pending edits and runs listener. */
	protected Action newAction(ActionListener listener) {
		return new AbstractAction(Intl.intl("New...")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// With invalid edits the action does not run and the editor keeps them.
				if (!preSave())
					return;
				listener.actionPerformed(e);
				updateActions();
			}
		};
	}

	/**
	 * Enables the actions: the first (New) when there is a manager, the others when an object is
	 * also selected.
	 */
	public void updateActions() {
		if (d_actions == null)
			return;
		boolean sel = d_list.getSelectedIx() > -1;
		for (int i = 0; i < d_actions.length; i++) {
			if (d_actions[i] != null)
				d_actions[i].setEnabled(d_mgr != null && (i == 0 || sel));
		}
	}

	/**
	 * Validates the edits of editor and, when they pass and the editor was modified, commits them to
	 * the object being edited. Returns false when the edits are invalid. The text being typed in the
	 * editor's field is taken first, as the field's loss of focus would (a click on Close or on the
	 * list runs before the focus moves).
	 */
	protected boolean validateEditor(IEditor<T> editor, boolean showWarn, boolean allowModify) {
		// Checked before isModified, because the typed text may not have reached the editor yet.
		Component typing = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Only a focused field inside this editor is validated; focus elsewhere is ignored.
		if (editor != null && typing instanceof Validateable && SwingUtilities.isDescendingFrom(typing, editor.getEditorPanel())
				&& !((Validateable) typing).validateData(showWarn, allowModify))
			return false;
		if (editor == null || !editor.isModified())
			return true;
		if (!editor.getEditorPanel().validateData(showWarn, allowModify))
			return false;
		// When d_edix is no longer a row, getItem gives null and the edits are validated but not
		// committed.
		T obj = d_list.getItem(d_edix);
		if (obj != null)
			editor.commit(obj);
		return true;
	}

	/** Validates and commits the pending edits; false when they are invalid. */
	protected boolean preSave() {
		return validateEditor(d_editor, true, true);
	}

	@Override
	protected void buttonPressed(int flag) {
		// Closing is refused while edits are invalid; the observer is removed only when the dialog
		// really closes.
		if (!preSave())
			return;
		if (d_md != null)
			d_md.getEvents().removeObserver(d_modelObserver);
		super.buttonPressed(flag);
	}

	/** The selection moved: saves the edits of the object left (or goes back to it) and edits the new one. */
	private void selectionChanged() {
		int ix = d_list.getSelectedIx();
		if (ix == d_edix)
			return;
		// Invalid edits put the selection back on the edited row. setSelection sets d_adjusting,
		// so this does not call back into this method.
		if (!validateEditor(d_editor, true, true)) {
			setSelection(d_edix);
			return;
		}
		// d_edix is updated before edit, so a later validation commits to the new object.
		d_edix = ix;
		edit(d_list.getItem(ix));
		updateActions();
	}

	/** Loads obj (null for none) into the editor, which is shown only while it has an object. */
	private void edit(T obj) {
		if (d_editor == null)
			return;
		d_editor.init(obj);
		((CardLayout) d_editorHolder.getLayout()).show(d_editorHolder, obj != null ? "editor" : "none");
	}

	private void setSelection(int ix) {
		d_adjusting = true;
		try {
			if (ix < 0)
				d_list.d_jlist.clearSelection();
			else
				d_list.d_jlist.setSelectedIndex(ix);
		} finally {
			d_adjusting = false;
		}
	}

	/** Objects of the listed class changed in the model. */
	private void modelChanged(boolean structural, List<T> added) {
		if (d_mgr == null)
			return;
		// Changes to listed objects only need a redraw of their text.
		if (!structural) {
			d_list.repaint();
			return;
		}
		// The edited object is remembered, since its index may change when the list reloads.
		T edited = d_list.getItem(d_edix);
		d_adjusting = true;
		try {
			d_list.updateModelView(d_mgr);
		} finally {
			d_adjusting = false;
		}
		// -1 when the edited object was removed; setSelection then clears the selection.
		int newIx = d_list.indexOf(edited);
		d_edix = newIx;
		setSelection(newIx);
		// a new object of this dialog is selected for editing
		for (T obj : added) {
			if (d_list.indexOf(obj) > -1) {
				d_list.select(obj);
				break;
			}
		}
		// With nothing edited or selected, the empty card is shown.
		if (d_edix < 0 && d_list.getSelectedIx() < 0)
			edit(null);
		updateActions();
	}

	/**
	 * The list of a manager dialog: the objects of the manager in its order, with a scroll pane;
	 * components may be added around it (it has a border layout).
	 */
	public static class ManagerList<T> extends guiPanel {
		private static final long serialVersionUID = 1L;

		private final DefaultListModel<T> d_model = new DefaultListModel<>();
		final JList<T> d_jlist = new JList<>(d_model);
		private IManager<T> d_mgr;

		public ManagerList() {
			super(new BorderLayout(0, 4));
			d_jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_jlist.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@SuppressWarnings("unchecked")
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// With no manager, or for a null value, the default text is kept.
					if (value != null && d_mgr != null)
						setText(d_mgr.describe((T) value));
					return this;
				}
			});
			JScrollPane sp = new JScrollPane(d_jlist);
			sp.setPreferredSize(new Dimension(200, 300));
			add(sp, BorderLayout.CENTER);
		}

		/** Loads the objects of mgr, keeping the selected object if it is still listed. */
		public void updateModelView(IManager<T> mgr) {
			// Read before the model is cleared, which also clears the selection.
			T sel = getSelectedItem();
			d_mgr = mgr;
			d_model.clear();
			// A null manager gives an empty list.
			Collection<T> objs = mgr != null ? mgr.getSorted() : Collections.emptyList();
			for (T obj : objs)
				d_model.addElement(obj);
			int ix = indexOf(sel);
			if (ix > -1)
				d_jlist.setSelectedIndex(ix);
			else
				d_jlist.clearSelection();
			d_jlist.repaint();
		}

		public void select(T obj) {
			int ix = indexOf(obj);
			if (ix > -1) {
				d_jlist.setSelectedIndex(ix);
				d_jlist.ensureIndexIsVisible(ix);
			}
		}

		public int getSelectedIx() {
			return d_jlist.getSelectedIndex();
		}

		public T getSelectedItem() {
			return d_jlist.getSelectedValue();
		}

		/** The object at ix, null when ix is not a row. */
		public T getItem(int ix) {
			// -1 and indexes past the end give null.
			return ix >= 0 && ix < d_model.size() ? d_model.get(ix) : null;
		}

		public int getNumItems() {
			return d_model.size();
		}

		public int indexOf(T obj) {
			// Null is never searched for and gives -1.
			return obj == null ? -1 : d_model.indexOf(obj);
		}
	}

	/** Renames the selected object, asking for a name not yet used among the objects of root. */
	private void renameSelected(Object propName, String newMsg, Function<MerlinData, ? extends Composite<?>> getRoot) {
		if (!preSave())
			return;
		T obj = d_list.getSelectedItem();
		if (obj == null)
			return;
		MerlinData md = getMerlinData();
		String oldName;
		// The name is read under the read lock.
		try (MerlinData.ReadLock lock = md.lockRead()) {
			oldName = obj.getName();
		}
		String name = NewObject.promptForName(this, md, oldName, getRoot.apply(md), d_clazz, newMsg, propName);
		// A cancelled prompt (null) or an unchanged name does nothing.
		if (name == null || name.equals(oldName))
			return;
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md_) {
				try (MerlinData.WriteLock lock = md_.lockWrite()) {
					merlin.actions.RenameAction.rename(md_, ManagerDlg.this, Collections.singleton(obj), name);
				}
			}
		};
		UIHook.run(this, "ManagerDlg.RenameAction", op, 0);
		// Renaming may change the sort order, so the list reloads and the selection follows the
		// object. The editor is loaded again only if the object is still selected.
		d_list.updateModelView(d_mgr);
		d_list.select(obj);
		if (d_editor != null && d_list.getSelectedItem() == obj)
			d_editor.init(obj);
		updateActions();
	}

	/** Deletes the selected object from the model (asking first) and edits the next one. */
	private void deleteSelected() {
		if (!preSave())
			return;
		int ix = d_list.getSelectedIx();
		T obj = d_list.getItem(ix);
		if (obj == null)
			return;
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				Delete.uiDelete(app, md, Collections.singleton(obj), true);
			}
		};
		UIHook.run(this, "ManagerDlg.DeleteAction", op, 0);
		d_list.updateModelView(d_mgr);
		// The object is still listed when the deletion did not happen, and then the selection is
		// left as it was.
		if (d_list.indexOf(obj) < 0) {
			// Selects the row that took its place, or the last row: deleting index 4 from 5 rows
			// leaves 4 rows and selects index 3. An empty list gives -1 and the empty card. The
			// edits were already saved by preSave, so the next object is loaded without
			// validation.
			int next = Math.min(ix, d_list.getNumItems() - 1);
			d_edix = -1;
			setSelection(next);
			d_edix = next;
			edit(d_list.getItem(next));
		}
		updateActions();
	}

	/** Opens the profile libraries, to load profiles into the model or save them to a library. */
	private void openLibrary() {
		if (!preSave())
			return;
		// Falls back to the main frame when this dialog's owner is not a JFrame.
		JFrame owner = getOwner() instanceof JFrame ? (JFrame) getOwner() : MerlinApp.getApp().getMainFrame();
		// The callback refreshes the list while the library dialog is open; the list is refreshed
		// again after it closes.
		LibraryDlg dlg = new LibraryDlg(owner, getMerlinData(), () -> {
			d_list.updateModelView(d_mgr);
			updateActions();
		});
		dlg.doModal();
		d_list.updateModelView(d_mgr);
		updateActions();
	}

	/** The manager dialog that shows the component of an action event. */
	private static ManagerDlg<?, ?> dialogOf(ActionEvent e) {
		Object src = e.getSource();
		// The dialog is found from the button's window, so one action instance works in any
		// manager dialog. A source that is not a component does nothing.
		Window w = src instanceof Component ? SwingUtilities.getWindowAncestor((Component) src) : null;
		return w instanceof ManagerDlg ? (ManagerDlg<?, ?>) w : null;
	}

	/**
	 * Renames the selected object of the dialog, asking for a name not yet used among the objects
	 * of the root composite.
	 */
	public static class RenameAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private final Object d_propName;
		private final String d_newMsg;
		private final Function<MerlinData, ? extends Composite<?>> d_getRoot;

		public RenameAction(Object propName, String newMsg, Function<MerlinData, ? extends Composite<?>> getRoot) {
			super(Intl.intl("Rename..."));
			d_propName = propName;
			d_newMsg = newMsg;
			d_getRoot = getRoot;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ManagerDlg<?, ?> dlg = dialogOf(e);
			if (dlg != null)
				dlg.renameSelected(d_propName, d_newMsg, d_getRoot);
		}
	}

	/** Deletes the selected object of the dialog from the model (asking first). */
	public static class DeleteAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public DeleteAction() {
			super(Intl.intl("Delete"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ManagerDlg<?, ?> dlg = dialogOf(e);
			if (dlg != null)
				dlg.deleteSelected();
		}
	}

	/** Opens the profile libraries, to load profiles into the model or save them to a library. */
	public static class LibraryAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public LibraryAction() {
			super(Intl.intl("Library..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ManagerDlg<?, ?> dlg = dialogOf(e);
			if (dlg != null)
				dlg.openLibrary();
		}
	}
}
