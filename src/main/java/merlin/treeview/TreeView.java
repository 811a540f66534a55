/*
 * A Swing tree that shows the MerlinData object hierarchy, with drag and drop, in-place renaming,
 * context menus, double-click actions and toolbar expand/collapse controls. The constructor wires
 * the Model, renderer, editor and selection handler, plus two inner helpers: FriendlyExpansionHack
 * and SelectionScroller. It then subscribes to the data's events. update passes each event batch
 * first to the model, then to the expansion helper, and only then to the selection handler, under
 * that handler's lock. The auto-expand toggle switches selection tracking in the expansion helper
 * and scrolling in SelectionScroller together; both start disabled.
 */
package merlin.treeview;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.ActivateTagAction;
import merlin.actions.EditProps;
import merlin.actions.NewBehavior;
import merlin.actions.ShowView;
import merlin.actions.UIHook;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.importgeom.Import;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.gui.guiUtil;
import merlin.treeview.actions.BeginRename;

import thunderheadeng.gui.AbstractDnDTree;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ContextMenuListener;
import thunderheadeng.gui.ContextMenuModel;
import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.gui.SecondClickRenameListener;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class TreeView
	extends AbstractDnDTree
	implements ContextMenuModel, IEventObserver
{

	private static final long serialVersionUID = -1742237433017336355L;
	private MerlinData d_data;
	private final Model d_model;
	private final SelectionHandler d_selectionHandler;
	private final FriendlyExpansionHack d_expansionHack;
	private final SelectionScroller d_selScroll;
	private AutoExpandAction d_autoExpandAction;
	private Action d_collapseAllAction;
	private Action d_expandAllAction;

	public TreeView(MerlinData md)
	{
		super(new Model(md));
		d_data = md;
		// The model handed to super cannot be stored before super() returns, so it is read back
		// from the tree.
		d_model = (Model)getModel();
		
		ToolTipManager.sharedInstance().registerComponent(this);
		
		setExpandsSelectedPaths(false);
		setRootVisible(false);
		setShowsRootHandles(true);
		setScrollsOnExpand(true);
		setLargeModel(true);
		// Prevent selection changes when nodes are collapsed.  Without this the items in the selection
		// are collapsed onto their ancestors and then any operation affecting them (dnd, props) operates
		// on the oldest hidden ancestor instead.
		setSelectNodeOnCollapse(false);
		setCellRenderer(new CellRenderer(d_data));
		// Row heights are taken from the renderer.
		setRowHeight(0);
		
		// Zero disables expand/collapse on multi-click, which leaves double-click free for
		// s_doubleClickActions.
		setToggleClickCount(0);
		
		setEditable(true);
		// The editor shares the tree's renderer instance.
		setCellEditor(new CellEditor(d_data, this, (CellRenderer)getCellRenderer()));
		
		d_selectionHandler = new SelectionHandler(d_data, getSelectionModel(), (Model)getModel());
		d_expansionHack = new FriendlyExpansionHack(this, d_data);
		d_selScroll = new SelectionScroller(this, d_model);
		
		addMouseListener(new MouseEditListener());
		addMouseListener(new PthSecondClickRenameListener(this));
		addMouseListener(new SelectionRemovalListener());
		addMouseListener(new ContextMenuListener(this));
		
		// Initially only the floors node is expanded.
		expandRootNode(md.floors);
		
		{
			// Make Copy and Paste work outside the menu:
			getInputMap().put((KeyStroke)Copy.UI_HOOK.getValue(Action.ACCELERATOR_KEY), Copy.UI_HOOK);
			getInputMap().put((KeyStroke)Paste.UI_HOOK.getValue(Action.ACCELERATOR_KEY), Paste.UI_HOOK);
			getActionMap().put(Copy.UI_HOOK, Copy.UI_HOOK);
			getActionMap().put(Paste.UI_HOOK, Paste.UI_HOOK);
		}

		// Subscribing last ensures every helper used by update exists before the first event
		// arrives.
		d_data.getEvents().addObserver(this);
		
		setMinimumSize(new Dimension(200, 200));
	}

	public void showCurrentSelection() {
		MerlinSelectionModel sel = d_data.selection;
		Set<Object> selObjs = sel.getSelected(Object.class);
		for (Object o : selObjs){
			// Objects with no path in the model are skipped.
			TreePath path = d_model.getPath(o);
			if (path != null)
				scrollPathToVisible(path);
		}
	}

	public JToggleButton getAutoExpandButton() {
		// The action is created once and shared, but each call builds a new button. Constructing
		// it switches off selection tracking and scrolling.
		if (d_autoExpandAction == null)
			d_autoExpandAction = new AutoExpandAction(this);
		return guiUtil.createToolbarToggleButton(d_autoExpandAction);
	}

	public JButton getCollapseAllButton() {
		if (d_collapseAllAction == null)
			d_collapseAllAction = new UIHook(new CollapseAllAction(), Intl.intl("Collapse All"), ((BasicTreeUI)getUI()).getExpandedIcon(), 0);
		return guiUtil.createToolbarButton(d_collapseAllAction);
	}

	public JButton getExpandAllButton() {
		if (d_expandAllAction == null)
			d_expandAllAction = new UIHook(new ExpandAllAction(), Intl.intl("Expand All"), ((BasicTreeUI)getUI()).getCollapsedIcon(), 0);
		return guiUtil.createToolbarButton(d_expandAllAction);
	}

	private class CollapseAllAction extends AMerlinOp {
		@Override
		public void run(MerlinApp app, MerlinData md) {
			// Starts from the data root and runs through md.ui.
			md.ui(() -> collapseAll(d_data));
		}
	}

	private class ExpandAllAction extends AMerlinOp {
		@Override
		public void run(MerlinApp app, MerlinData md) {
			md.ui(() -> expandAll(d_data));
		}
	}

	private static class AutoExpandAction extends BooleanAction {

		private static final long serialVersionUID = 7180023957755234151L;
		private TreeView d_tv;

		public AutoExpandAction(TreeView tv) {
			super(
				Intl.intl("Auto Expand Selection"),
				false,
				ICON);
			d_tv = tv;
			d_tv.d_expansionHack.setEnableSelectionTracking(false);
			d_tv.d_selScroll.setEnabled(false);
		}

		@Override
		protected void stateChanged() {
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					// The new state is found by inverting the helper's flag, not by reading this
					// action's boolean. The two begin false together.
					boolean newState = !d_tv.d_expansionHack.isEnabledSelectionTracking();
					d_tv.d_expansionHack.setEnableSelectionTracking(newState);
					d_tv.d_selScroll.setEnabled(newState);
					
					if (newState) {
						MerlinSelectionModel sel = md.selection;
						// On enabling, every selected object and its children are scrolled into
						// view at once, not only the lead selection.
						Set<Object> selObjs = sel.getSelectedWithChildren(Object.class);
						for (Object o : selObjs){
							TreePath path = d_tv.d_model.getPath(o);
							if (path != null)
								d_tv.scrollPathToVisible(path);
						}
					}
				}
			};
			UIHook.run(null, UIHook.formatForActionLog(this), op, 0);
		}

		public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Refresh16.gif");
		
	}


	/**
	 * Collapses bottom-up: children first, then the object itself. Objects without children are
	 * never collapsed. The data root is skipped because it is the hidden root. For example, a
	 * floor whose only child is a childless room collapses the floor alone.
	 */
	public void collapseAll(IMerlinObj obj){
		Collection<? extends IMerlinObj> children = obj.getChildren();
		if (!children.isEmpty()){
			for (IMerlinObj child : children){
				collapseAll(child);
			}
			if (obj != d_data){
				TreePath path = d_model.getPath(obj);
				if (path != null)
					collapsePath(path);
			}
		}
	}

	/**
	 * Expands top-down: the object first, then each child recursively. Childless objects are not
	 * expanded.
	 */
	public void expandAll(IMerlinObj obj){
		Collection<? extends IMerlinObj> children = obj.getChildren();
		if (!children.isEmpty()){
			TreePath path = d_model.getPath(obj);
			if (path != null)
				expandPath(path);
			for (IMerlinObj child : children){
				expandAll(child);
			}
		}
	}

	@Override
	public JPopupMenu getContextMenu(MouseEvent e) {
		// A disabled tree shows no menu.
		if (!isEnabled())
			return null;
		
		// Use @e to determine the path clicked.  If the clicked-upon item is part of the selection, the menu
		//        applies to the selection; otherwise the selection changes to the clicked element.
		TreePath clickPath = getPathForLocation(e.getX(), e.getY());
		if (clickPath == null) {
			// Clicked empty space, deselect everything
			clearSelection();
			return null;
		}
		// If the clicked path is not part of the selection, change the selection
		else if (!isPathSelected(clickPath)) {
			setSelectionPath(clickPath);
		}
		
		return MerlinApp.getContextMenu();
	}

	/**
	 * Compares by identity (==), not equals.
	 */
	private boolean contains(Object [] arr, Object o) {
		boolean ret = false;
		for (Object oArr : arr){
			if (oArr == o)
				return true; 
		}
		return ret;
	}
	
	/**
	 * Expand all the top-level nodes except the excluded ones
	 */
	private void expandRootNodes(Object ... exclude) {
		for (IMerlinObj o : d_data.getChildren()){
			if (!contains(exclude, o))
				expandRootNode(o);
		}
	}

	private void expandRootNode(IMerlinObj o) {
		TreePath path = d_model.getPath(o);
		if (path != null)
			expandPath(path);
	}

	private class FriendlyExpansionHack
	{
		private final TreeView d_ptv;
		private boolean d_enableAutoExpand;
		private MerlinData d_md;

		public FriendlyExpansionHack(TreeView ptv, MerlinData md)
		{
			d_ptv = ptv;
			d_md = md;
			d_enableAutoExpand = false;
		}
		
		public void setEnableSelectionTracking(boolean enabled) {
			d_enableAutoExpand = enabled;
		}
		
		public boolean isEnabledSelectionTracking() {
			return d_enableAutoExpand;
		}

		public void update(Events events)
		{
			Model model = (Model)d_ptv.getModel();
			// If the model has been imported, loaded or reset, refresh the whole tree and expand
			//		only the floors node
			for (EventChannel<?> channel : events.getAffectedChannels(MerlinData.class)){
				// Import, load or reset refreshes the whole tree from the root. That collapses
				// everything, so floors is re-expanded. The return skips per-object handling for
				// this batch.
				if (channel.containsChange(Import.MODEL_IMPORTED) || channel.containsChange(MerlinData.MODEL_LOADED) || channel.containsChange(MerlinData.MODEL_RESET)){
					TreePath rootPath = model.getPath(model.getRoot());
					model.fireTreeStructureChanged(new TreeModelEvent(this, rootPath));
					expandRootNode(d_md.floors);
					return;
				}
			}
			
			
			IEventRecord<Object> objEvts = events.getEvents(Object.class, MerlinData.class);

			// Expand the parents of newly added items:
			SortedSet<TreePath> toExpand = new TreeSet<>(new DescendentComp());

			for (Object o : objEvts.getAddedObjs()) {
				TVEntryPoint<Object> ep = Util.getEP(o);
				if (ep == null)
					continue;
				// Added objects with no entry point or no parent are skipped. canExpand is tested
				// on the added object, not on its parent.
				Object parent = ep.getParent(d_data, o);
				if (parent == null)
					continue;
				TreePath path = d_model.getPath(parent);
				if (path != null && canExpand(o))
					toExpand.add(path);
			}
			
			for (TreePath path : toExpand) {
				d_ptv.expandPath(path);
			}
				
			// Expand selected items:
			for (Object obj : objEvts.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
				if (d_data.selection.isSelected(obj) &&
						canExpand(obj) && 
						!Util.objectsParentIsSelected(d_data, obj)) {
					TreePath path = d_model.getPath(obj);
					if (path != null) {
						makeVisible(path);
					}
				}
			}
		}
		
		private boolean canExpand(Object o) {
			// Always true while tracking is on. Otherwise only an IMerlinObj whose entry point
			// forces auto-expansion qualifies, so other objects never expand.
			return d_enableAutoExpand || (o instanceof IMerlinObj && EntryPointFactory.get((IMerlinObj)o).tvEntryPoint.getForcedAutoexpand(d_data, (IMerlinObj)o));
		}
	}

	private static class SelectionScroller implements TreeSelectionListener
	{
		private final JTree d_tree;
		private final IDnDTreeModel d_model;
		private boolean d_enable;

		public SelectionScroller(JTree tree, IDnDTreeModel model)
		{
			d_tree = tree;
			d_model = model;
			d_tree.addTreeSelectionListener(this);
			d_enable = false;
		}
		
		public boolean isEnabled() {
			return d_enable;
		}
		
		public void setEnabled(boolean enable) {
			d_enable = enable;
		}

		@Override
		public void valueChanged(TreeSelectionEvent e)
		{
			// Scrolls to the lead path only when enabled, when the event's path was added, and
			// when no drag is under way.
			if (d_enable && e.isAddedPath() && !d_model.isDragging())
			{
				d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
			}
		}
	}

	private class SelectionRemovalListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent evt) {
			TreePath clickPath = getExtendedPathForLocation(evt.getX(), evt.getY());
			// Pressing where getExtendedPathForLocation finds no path clears the selection.
			if (clickPath == null) {
				// Clicked empty space, deselect everything
				getSelectionModel().clearSelection();
			}
		}
	}
	
	/**
	 * Order is priority: the first enabled action wins, so EditProps comes first and later
	 * registrations are tried last.
	 */
	private static final List<UIHook> s_doubleClickActions = new ArrayList<>();
	static {
		registerDoubleclickAction(EditProps.UI_HOOK);
		registerDoubleclickAction(ShowView.CONTEXT_HOOK);
		registerDoubleclickAction(NewBehavior.CONTEXT_HOOK);
		registerDoubleclickAction(ActivateTagAction.UI_HOOK);
	}

	public static void registerDoubleclickAction(UIHook action) {
		s_doubleClickActions.add(action);
	}
	
	private class MouseEditListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent evt) {
			if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
				TreePath clickPath = getPathForLocation(evt.getX(), evt.getY());
				// A left double-click acts only on an already selected row and only inside that
				// row's bounds.
				if (clickPath != null && getSelectionModel().isPathSelected(clickPath) && getPathBounds(clickPath).contains(evt.getPoint())) {
					for (UIHook a : s_doubleClickActions) {
						if (a.isEnabled()) {
							a.run(evt.getComponent());
							// Only perform the first enabled action per mouse event.
							break;
						}
					}
				}
			}
		}
	}

	private class PthSecondClickRenameListener extends SecondClickRenameListener {
		PthSecondClickRenameListener(JTree tree)
		{
			super(tree);
		}

		@Override
		protected boolean canRename(MouseEvent evt, int mouseButtonNumber, TreePath clickPath, TreePath secondClickPath)
		{
			// A rename starts on a second single left click on the same selected path, inside its
			// bounds, with the same button as the first click, on a TreeView source.
			return (
					getSelectionModel().isPathSelected(clickPath) &&
					getPathBounds(clickPath).contains(evt.getPoint()) &&
					mouseButtonNumber == evt.getButton() &&
					evt.getButton() == MouseEvent.BUTTON1 &&
					evt.getClickCount() == 1 &&
					clickPath.equals(secondClickPath) &&
					evt.getSource() instanceof TreeView);
		}

		@Override
		protected Action getRenameAction(TreePath pth)
		{
			Action a = null;
			Object obj = pth.getLastPathComponent();
			if (obj instanceof IMerlinObj) {
				// Only an IMerlinObj whose entry point allows renaming gets a BeginRename.
				// Anything else returns null.
				TVEntryPoint<Object> ep = Util.getEP((IMerlinObj)obj);
				if ((ep != null) && ep.canRename(d_data, obj))
					a = new BeginRename((TreeView)d_tree, (IMerlinObj)obj);
			}
			
			return a;
		}
	}

	@Override
	public void update(Events events) {
		// If the lock cannot be taken, the whole batch is skipped. The handler is unlocked before
		// its own update, so that update runs only after the model and expansion state match the
		// events.
		if (d_selectionHandler.lock()) {
				// First make sure all the events are processed:
			d_model.update(events);
			d_expansionHack.update(events);
		
				// Now we are all in agreement, process the selection update:
			d_selectionHandler.unlock();
			d_selectionHandler.update(events);
		}
	}
}
