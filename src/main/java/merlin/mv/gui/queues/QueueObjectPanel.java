/*
 * Builds the queue sections of a selection editor: a section that names the selected queue and
 * element and has arrows to step between elements, sections for accepted profiles, path spacing
 * and follow-path, and service time, and a drop-down for adding elements. QueueObjectPanel builds
 * each section once in its constructor and hands it out through a getter. The two sections based
 * on AQueueSect walk the selection upward: a selected path node brings in its parent element, and
 * each element brings in its parent queue. Only the queues go to the base panel's bind, and the
 * updateBinding hook then runs. The add-element section takes its three creation actions from the
 * array by the index constants, so the caller must order that array as service, path, node.
 */
package merlin.mv.gui.queues;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicArrowButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.gui.SetChooser;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class QueueObjectPanel {

	//  ========================================================================================
	private final SelectionEditorPanel.EditorPanel d_queuePnl = new QueueObjectSect();
	/** Standard Queue properties */
	private final SelectionEditorPanel.EditorPanel d_queueProps;
	/** Buttons for adding new queue elements */
	private final SelectionEditorPanel.EditorPanel d_addQElemPnl;
	/** Service object panel */
	private final SelectionEditorPanel.EditorPanel d_queueServicePnl;
	/** Path object panel */
	private final SelectionEditorPanel.EditorPanel d_queuePathPnl;

	/** Indices of actions for creating new q element objects */
	public static final int s_addServIx = 0;
	/**
	 * Positions in the action array passed to the constructor, so that array must hold at least
	 * three entries in this order.
	 */
	public static final int s_addPathIx = s_addServIx + 1;
	public static final int s_addNodeIx = s_addPathIx + 1;

	//  ========================================================================================
	public QueueObjectPanel(MerlinData md, guiAction[] qElemActions) {
		d_queueProps = new QueuePropertySect(md);
		d_addQElemPnl = new AddQueueElementSect(qElemActions);
		d_queueServicePnl = new QueueServiceEditSect();
		d_queuePathPnl = new QueuePathEditSect(md);
	}

	public SelectionEditorPanel.EditorPanel getQueueInfoPnl() {
		return d_queuePnl;
	}

	public SelectionEditorPanel.EditorPanel getQueuePropPnl() {
		return d_queueProps;
	}

	public SelectionEditorPanel.EditorPanel getAddQueueElemPnl() {
		return d_addQElemPnl;
	}

	public SelectionEditorPanel.EditorPanel getQueueServiceEditPnl() {
		return d_queueServicePnl;
	}

	public SelectionEditorPanel.EditorPanel getQueuePathEditPnl() {
		return d_queuePathPnl;
	}

	//  ========================================================================================
	/*
	   A Q U E U E   S E C T ===============================
	 */
	// Binds the selected queues, together with the queues owning any selected queue elements
	private static abstract class AQueueSect extends SelectionEditorPanel.EditorPanel {
		private static final long serialVersionUID = 2455527731919202073L;

		/**
		 * Holds the queues that are selected directly and the owners of any selected elements, so
		 * one queue appears once however many of its parts are selected.
		 */
		protected Collection<QueueObject> d_queues;
		protected Collection<IQueueElement> d_qElems;
		protected Collection<QueuePathNode> d_pathNodes;

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void bind(Collection<ICompElement> objs) {
			MerlinData md = MerlinApp.getApp().getData();
			// Selected path nodes are kept apart so getQueuePathNode can return the first one.
			d_pathNodes = theUtil.filter(objs, QueuePathNode.class);
			// The insertion-ordered set puts selected paths first, then services, then the parents
			// of selected nodes, so getQueueElem returns the first path when a path is selected.
			Set<IQueueElement> elems = new LinkedHashSet<>(theUtil.filter(objs, QueuePath.class));
			elems.addAll(theUtil.filter(objs, QueueService.class));
			for (QueuePathNode node : d_pathNodes)
				elems.add((IQueueElement) md.hierarchy.getParent(node));
			d_qElems = elems;
			Set<QueueObject> queues =
				new LinkedIdentityHashSet<>(theUtil.filter(objs, QueueObject.class));
			for (IQueueElement qElem : d_qElems)
				queues.add((QueueObject) MerlinApp.getApp().getData().hierarchy.getParent(qElem));
			d_queues = queues;
			// The base panel binds only the queues; connections a subclass binds in updateBinding
			// can target other objects.
			super.bind((Collection) d_queues);
			// Runs after all three collections are filled, so overrides can rely on them.
			updateBinding(objs);
		}

		protected QueueObject getQueue() {
			// Gives the first queue in insertion order, where directly selected queues come before
			// owners found through elements.
			return d_queues.isEmpty() ? null : d_queues.iterator().next();
		}

		protected IQueueElement getQueueElem() {
			return d_qElems.isEmpty() ? null : d_qElems.iterator().next();
		}

		protected QueuePathNode getQueuePathNode() {
			return d_pathNodes.isEmpty() ? null : d_pathNodes.iterator().next();
		}

		protected void updateBinding(Collection<ICompElement> objs) {}
	}

	/*
	   Q U E U E   O B J E C T   S E C T ===============================
	*/
	public static class QueueObjectSect extends AQueueSect {
		private static final long serialVersionUID = -8650270417389716294L;

		private final guiLabel d_queueLbl = new guiLabel(Intl.intl("Queue:"));
		private final guiLabel d_queueElemLbl;
		private final guiTextField d_queueFld = new guiTextField();
		private final guiTextField d_queueElemFld;
		private final JButton d_leftBtn, d_rightBtn;

		private final SelectionEditorPanel.NamePropConnection d_queueConn;
		private final SelectionEditorPanel.NamePropConnection d_queueElemConn;

		@SuppressWarnings("deprecation")
		public QueueObjectSect() {
			// Both name fields share this 150-wide size at the text field's own preferred height.
			Dimension dim = new Dimension(150, d_queueFld.getPreferredSize().height);
			d_queueFld.setPreferredSize(dim);
			d_queueConn = new SelectionEditorPanel.NamePropConnection(d_queueFld);
			addConnection(d_queueConn);

			d_queueElemLbl = new guiLabel(Intl.intl("Element:"));
			d_queueElemFld = new guiTextField();
			d_queueElemFld.setPreferredSize(dim);
			d_queueElemFld.setEditable(false);
			d_queueElemConn = new SelectionEditorPanel.NamePropConnection(d_queueElemFld);
			addConnection(d_queueElemConn);

			d_leftBtn = new BasicArrowButton(BasicArrowButton.WEST);
			d_rightBtn = new BasicArrowButton(BasicArrowButton.EAST);
			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
			btnPnl.add(d_leftBtn);
			btnPnl.add(d_rightBtn);
			// -1 steps left and +1 steps right through the queue's members.
			d_leftBtn.addActionListener(new ChangeAction(-1));
			d_rightBtn.addActionListener(new ChangeAction(1));

			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			gbh.addRow(new Object[] { d_queueLbl, d_queueFld, Integer.valueOf(2) });
			gbh.addRow(new Object[] { d_queueElemLbl, d_queueElemFld, btnPnl });
		}

		private class ChangeAction implements ActionListener {
			private final int direction;

			public ChangeAction(int direction) {
				this.direction = direction;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				int currix = getElemIx();
				int nextix = currix + direction;
				// The target must be inside the queue's member count. For example, with 4 members
				// and index 3 selected, right gives 4 and does nothing.
				if (nextix < 0 || nextix >= getQueue().getMembers().size())
					return;

				IQueueElement nextAction = getQueueElement(nextix);
				if (nextAction != null) {
					MerlinData md = MerlinApp.getApp().getData();
					// The selection change is wrapped in one undo step that records the current
					// selection, so undo returns to the element shown before the arrow was
					// pressed.
					Undo.begin(Intl.intl("Select Next Queue Object"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(nextAction);
					Undo.end(md);
				}
			}
		}

		@Override
		protected void updateBinding(Collection<ICompElement> objs) {
			super.updateBinding(objs);
			d_queueConn.bind((Collection) d_queues);
			d_queueElemConn.bind((Collection) d_qElems);
			// The queue name can be edited only when no element is selected, and the element name
			// only when one is.
			d_queueFld.setEditable(d_qElems.isEmpty());
			d_queueElemFld.setEditable(!d_qElems.isEmpty());
			d_queueElemLbl.setVisible(!d_qElems.isEmpty());

			// Arrows show only for exactly one queue with more than one member and exactly one
			// element selected.
			boolean scrollEnabled = d_queues.size() == 1 && getQueue().getMembers().size() > 1
					&& d_qElems.size() == 1;
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			if (scrollEnabled) {
				int elemix = getElemIx();
				// getElemIx gives -1 when the element isn't found among the members; the buttons
				// then keep their previous enabled state. For example, with 3 members and the
				// first selected, left is disabled and right is enabled.
				if (elemix >= 0) {
					d_leftBtn.setEnabled(elemix > 0);
					d_rightBtn.setEnabled(elemix < getQueue().getMembers().size() - 1);
				}
			}
		}

		/**
		 * Finds the position by identity, counting only members that are queue elements.
		 */
		private int getElemIx() {
			int ix = 0;
			for (IQueueElement elem : getQueue().getMembers(IQueueElement.class)) {
				if (elem == getQueueElem())
					return ix;
				ix++;
			}
			return -1;
		}

		/**
		 * Returns the member at that position among queue-element members, or null when the index
		 * runs past the end.
		 */
		private IQueueElement getQueueElement(int ix) {
			int m = 0;
			for (IQueueElement elem : getQueue().getMembers(IQueueElement.class)) {
				if (m == ix)
					return elem;
				m++;
			}
			return null;
		}
	}

	/*
	   Q U E U E   P A T H   S E C T ===============================
	*/
	private static class QueuePathEditSect extends SelectionEditorPanel.EditorPanel {
		private static final long serialVersionUID = -322309099661378044L;

		public QueuePathEditSect(MerlinData md) {
			IValEditor<IDistributedVal<UnitDouble>> spaceAmt = new CompactDistributedValPnl(
					Intl.intl("Custom Occupant Spacing:"), 0);
			// Binds the path's custom spacing property to the distributed-value editor built
			// above.
			addConnection(new SelectionEditorPanel.CurveConn<>(QueuePath.CUSTOM_SPACING, spaceAmt));

			guiMultiStateCheckBox ckFollowPath = new guiMultiStateCheckBox(Intl.intl("Force Follow Path"));
			// The multi-state check box can show a mixed state when the selected paths differ.
			addConnection(new SelectionEditorPanel.BoolPropConnection(new CompElementActions.DefProp<>(
					QueuePath.FOLLOW_PATH), ckFollowPath));

			// Lists every profile in the model, since the filter accepts all of them.
			SetChooser<OccProfile> profileChooser = new SetChooser<OccProfile>(md, Intl.intl("Accepted Profiles"),
					Intl.intl("none"), 0, md.profiles, OccProfile.class, Predicates.alwaysTrue());
			addConnection(new SelectionEditorPanel.SetPropConnection<>(QueueObject.RESTRICTED_PROFILES,
					profileChooser, true));

			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			gbh.addRow(new Object[] { Intl.intl("Occupant Spacing:"), spaceAmt });
			gbh.addRow(new Object[] {ckFollowPath});
			gbh.addRow(new Object[] { Intl.intl("Accepted Profiles:"), profileChooser});
		}
	}

	/*
	   Q U E U E   S E R V I C E   S E C T ===============================
	*/
	private static class QueueServiceEditSect extends SelectionEditorPanel.EditorPanel {
		private static final long serialVersionUID = -8909820651890573265L;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public QueueServiceEditSect() {
			IValEditor<IDistributedVal<UnitDouble>> servTimePnl =
				new CompactDistributedValPnl(Intl.intl("Service Time:"), 1);
			// Binds the service time property to the distributed-value editor, which the row below
			// labels.
			addConnection(new SelectionEditorPanel.CurveConn<>(QueueService.PROP_TIME, servTimePnl));

			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			gbh.addRow(new Object[] { Intl.intl("Service Time:"), servTimePnl });
		}
	}

	/*
	   Q U E U E   P R O P E R T Y   S E C T ===============================
	*/
	private static class QueuePropertySect extends SelectionEditorPanel.EditorPanel {
		private static final long serialVersionUID = 1L;

		public QueuePropertySect(MerlinData md) {
			// Offers all profiles in the model and writes the chosen set to the queue's
			// restricted-profile property.
			SetChooser<OccProfile> profileChooser = new SetChooser<OccProfile>(md, Intl.intl("Accepted Profiles"),
					Intl.intl("none"), 0, md.profiles, OccProfile.class, Predicates.alwaysTrue());
			addConnection(new SelectionEditorPanel.SetPropConnection<>(QueueObject.RESTRICTED_PROFILES,
					profileChooser, true));

			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			gbh.addRow(new Object[] { Intl.intl("Accepted Profiles:"), profileChooser});
		}

	}

	/*
	   A D D   Q U E U E   E L E M E N T   S E C T ===============================
	*/
	private static class AddQueueElementSect extends AQueueSect {
		private static final long serialVersionUID = -1016560368548757555L;
		private final guiAction[] d_actions;
		private final DropDownButton d_button;
		private final guiLabel d_addLbl;
		private final Map<guiAction, String> d_actionToShortDesc;
		private final guiAction d_addServAction, d_addPathAction, d_addNodeAction;

		public AddQueueElementSect(guiAction[] actions) {
			d_actions = actions;
			d_addServAction = actions[s_addServIx];
			d_addPathAction = actions[s_addPathIx];
			d_addNodeAction = actions[s_addNodeIx];
			d_button = new DropDownButton(actions);
			// Records each action's short description at construction, so updateBinding can
			// restore it every time the section rebinds.
			d_actionToShortDesc = new HashMap<guiAction, String>(actions.length);
			Arrays.stream(actions).forEach(
					action -> d_actionToShortDesc.put(action, (String) action.getValue(Action.SHORT_DESCRIPTION)));

			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			d_addLbl = new guiLabel(Intl.intl("Add Element:"));
			gbh.addRow(new Object[] { d_addLbl, d_button });
		}

		@Override
		protected void updateBinding(Collection<ICompElement> objs) {
			super.updateBinding(objs);
			// Only a selection of exactly one object enables the section, which also ensures that
			// objs holds one item when it is read below.
			setEnabled(shouldEnable(objs));

			if (!isEnabled())
				return;

			ICompElement selection = objs.iterator().next();
			List<guiAction> actionsToShow = new ArrayList<guiAction>();
			// Picks the actions by the selected object's type. A queue or a service offers a
			// service and a path, a path also offers a node, and a node offers only a node. Any
			// other type leaves the list empty.
			if (selection instanceof QueueObject || selection instanceof QueueService) {
				actionsToShow.add(d_addServAction);
				actionsToShow.add(d_addPathAction);
			} else if (selection instanceof QueuePath) {
				actionsToShow.add(d_addServAction);
				actionsToShow.add(d_addPathAction);
				actionsToShow.add(d_addNodeAction);
			} else if (selection instanceof QueuePathNode) {
				actionsToShow.add(d_addNodeAction);
			}
			// The drop-down shows only the chosen actions.
			d_button.updateAvailableActions(actionsToShow);
			// Every action, shown or not, is enabled again and gets its recorded description back.
			Stream.of(d_actions).forEach(a -> {
				a.setEnabled(true);
				a.putValue(Action.SHORT_DESCRIPTION, d_actionToShortDesc.get(a));
			});
		}

		private boolean shouldEnable(Collection<ICompElement> objs) {
			return objs.size() == 1;
		}
	}
}
