/*
 * Swing editor for an assisted evacuation team. It shows the team's name (read-only) and
 * description, a client-priority choice, and tabs listing the team's clients and assistants. init
 * reads the team's properties and scans every EgressAgent in the model to fill three list editors.
 * commit writes the description and assist order back inside a write lock and an undo block, run
 * through UIHook. Each guiListEditor sits on a FilteredListModel that keeps every loaded agent but
 * shows only those passing its filter. AddOccDlg reuses the all-agents editor to append picked
 * agents to the priority list.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Implements the IEditor cycle: init loads an AssistedEvacTeam into the fields, isModified reports
 * pending edits, and commit writes them back.
 */
public class AssistedEvacTeamsPanel extends guiPanel implements IEditor<AssistedEvacTeam> {

	private static final long serialVersionUID = 2301484831104927628L;

	/** parentWindow from which the dialog should be spawned */
	private final JFrame d_owner;

	private final guiTextField	d_name;
	private final guiTextField	d_desc;
	private final	MerlinData d_md;

	
	/**
	 * The client-priority list is the only editor built with move and add/remove buttons; its
	 * visible order is what commit saves.
	 */
	private final	guiListEditor d_agentOrderList;
	/**
	 * Never placed on a tab; it is shown only inside AddOccDlg as the pool of agents to pick from,
	 * and it is the only editor with the request filter checkbox.
	 */
	private final	guiListEditor d_allAgentsList;
	private final	guiListEditor d_agentPlayersList; // a.k.a. Assistants
	private final	guiListEditor d_clients;
	/**
	 * Set only by init with a non-null team, then handed to AddOccDlg when Add is pressed.
	 */
	private AssistedEvacTeam d_dataObj;
	
	/**
	 * Local edit flag that isModified ORs with the superclass flag; combo changes, list edits and
	 * dialog additions set it, while init and commit clear it through setModified.
	 */
	private boolean d_isModified = false;
	
	
	/**
	 * Creates new panel.  
	 * @param parent
	 */
	public AssistedEvacTeamsPanel(JFrame parent){
		super();
		setLayout(new GridBagLayout());
		d_md = MerlinApp.getApp().getData();
		d_owner = parent;
		
		d_name = new guiTextField();
		d_name.setEditable(false);
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);

		// Constructor flags are title, up/down buttons, add/remove buttons and filter checkbox, in
		// that order.
		d_agentOrderList = new guiListEditor(intl("Client Priority"), true, true, false);
		d_allAgentsList = new guiListEditor(intl("Select occupants to be added"), false, false, true);
		d_clients = new guiListEditor(intl("Occupants requesting assistance from this team"), false, false, false);
		d_agentPlayersList = new guiListEditor(intl("Occupants assisting this team"), false, false, false);
		
		// order of assistance panel
		m_cbOccsOrder = new guiComboBox<Priority>(Priority.values());
		// The renderer shows each Priority's display name and tooltip rather than the enum
		// constant name.
		m_cbOccsOrder.setRenderer(new DefaultListCellRenderer(){
			private static final long serialVersionUID = 8827736446601217852L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Priority p = (Priority) value;
            setText(p.name);
            setToolTipText(p.tt);
            return this;
			}
		});

		// Keeps the closed combo's tooltip in step with the chosen Priority; DESELECTED events are
		// ignored so only the new item's text is used.
		m_cbOccsOrder.addItemListener(e->{
			if(e.getStateChange()!=ItemEvent.SELECTED)
				return;
			m_cbOccsOrder.setToolTipText(((Priority)m_cbOccsOrder.getSelectedItem()).tt);	
		});
		
		guiPanel priorityDistPnl = new guiPanel(new GridBagLayout());
		
		guiPanel priorityListPnl = new guiPanel(new BorderLayout());
		priorityListPnl.add(d_agentOrderList,BorderLayout.CENTER);
	
		// Cards are keyed by Priority.name so the listener below can show a card from the selected
		// item; the DISTANCE card is an empty panel.
		CardLayout cardLayout = new CardLayout();
		guiPanel cardPanel = new guiPanel(cardLayout);
		cardPanel.add(priorityDistPnl,Priority.DISTANCE.name);
		cardPanel.add(priorityListPnl,Priority.LIST.name);
		
		JTabbedPane tb = new JTabbedPane();
		
		// Small helper that builds a label with a tooltip.
		BiFunction<String,String,guiLabel> lbl = (desc,tt)->{
			guiLabel label = new guiLabel(desc);
			label.setToolTipText(tt);
			return label;
		};
		
		guiPanel priorityPnl = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(priorityPnl);
		gb.addRow(new Object[] {
				lbl.apply(intl("Client Priority:"),intl("Determines the order of assistance")),
				m_cbOccsOrder,
				GridBagConstraints.NONE
		});
		gb.addFilledRow(new guiSeparator());
		
		gb.addRow(cardPanel,
				new double[] {1.0,1.0},
				new int[]{GridBagConstraints.NONE,GridBagConstraints.NONE}
		);
		
		priorityPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));	
		
		// Wraps a list editor in a padded panel so each tab gets the same border and stretch.
		Function<guiListEditor,guiPanel> newListPanel = list->{
			guiPanel pnl = new guiPanel(new GridBagLayout());
			GridBagHelper gb2 = new GridBagHelper(pnl);
			gb2.addRow(list,
					new double[] {1.0,1.0},
					GridBagConstraints.NONE
			);
			pnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));	
			return pnl;
		};
		
		tb.addTab(intl("Priority"), priorityPnl);
		tb.addTab(intl("Assistants"), newListPanel.apply(d_agentPlayersList));
		tb.addTab(intl("Clients"), newListPanel.apply(d_clients));
		
		gb = new GridBagHelper(this);
		gb.addRow(new Object[] {
				intl("Name:"),
				d_name,
				1.0,
				GridBagHelper.REMAINING
		});
		gb.addRow(new Object[] {
				intl("Description:"),
				d_desc,
				1.0,
				GridBagHelper.REMAINING
		});
		gb.addRow(new Object[] {
				tb,
				new int[]{GridBagConstraints.NONE,GridBagConstraints.NONE},
				new double[]{1.0,1.0}
		});
		
		// Switching priority flips the card under the combo and counts as an edit, because commit
		// reads the combo to decide what order to store.
		m_cbOccsOrder.addItemListener(e->{
			if(e.getStateChange()!=ItemEvent.SELECTED)
				return;
			Priority selItem = (Priority) m_cbOccsOrder.getSelectedItem();
			cardLayout.show(cardPanel, selItem.name);
			d_isModified = true;
		});
		
		// If this changes the selection, the listeners above show the matching card and tooltip;
		// the modified flag this may set is cleared later by init.
		m_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
	}
	
	/* inject data into edit fields */
	@Override
	public void init(AssistedEvacTeam dataObj) {
		// With a null team the fields keep their old contents, but the modified flag is still
		// cleared below.
		if(dataObj!=null){
			MerlinData  md = MerlinApp.getApp().getData();
			d_name.setText(dataObj.getProperty(AssistedEvacTeam.PROP_NAME));
			d_desc.setText(dataObj.getProperty(AssistedEvacTeam.PROP_DESC));
						
			/* the order of occupants to assist */
			List<EgressAgent> order = dataObj.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
			// An empty stored order maps to DISTANCE, matching commit, which stores an empty list
			// for DISTANCE. For example, a team saved with LIST and an empty priority list reopens
			// as DISTANCE.
			if(order.isEmpty())
				m_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
			else
				m_cbOccsOrder.setSelectedItem(Priority.LIST);

			// Every EgressAgent in the model is gathered once and shared by the client, assistant
			// and all-agents lists.
			Collection<EgressAgent> allAgents = md.agents.flatten(EgressAgent.class);
			
			loadClients(allAgents,order,dataObj);
			loadAssistants(allAgents,dataObj);
			
			d_dataObj = dataObj;
		}
		setModified(false);
	}

	@Override
	public AssistedEvacTeam commit(AssistedEvacTeam dataObj) {
		if(dataObj!=null){
			// The lock and undo entry are taken before any property changes so the edit can be
			// undone as one step. The try-with-resources releases the lock even if a setProperty
			// throws.
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					try(MerlinData.WriteLock lock = md.lockWrite()){
						Undo.begin(intl("Edit Assisted Evacuation Team"));
						Undo.insertUndoEntry_restore(md, dataObj);
						dataObj.setProperty(AssistedEvacTeam.PROP_DESC,d_desc.getText());
						if(m_cbOccsOrder.getSelectedItem()==Priority.DISTANCE){
							// DISTANCE stores an empty order, which is what init reads back as
							// DISTANCE.
							dataObj.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER,new ArrayList<>());
						} else {
							// save returns the list's visible entries in their displayed order.
							dataObj.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER,d_agentOrderList.save());
						}
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this,"AssistedEvacTeamsPanel.commit", op, 0);
		}
		// Reset even for a null team, so the panel reports no pending edits after any commit call.
		setModified(false);
		return dataObj;
	}

	/**
	 * returns the actual component to be added to the dialog.
	 */
	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public boolean isModified() {
		return d_isModified || super.isModified();
	}
	
	@Override
	public void setModified(boolean isModified) {
		d_isModified = isModified;
		super.setModified(isModified);
	}
	
	/**
	 * Collects the agents whose behavior contains a WaitForAssistance accepting this team. Results
	 * are cached per Behavior instance in an identity map, so agents sharing a behavior cost one
	 * scan. For example, 200 agents on 3 behaviors trigger 3 scans.
	 */
	public void loadClients(Collection<EgressAgent> allAgents,List<EgressAgent> agentOrder,AssistedEvacTeam team){
		// clients who request assistance from this team 
		ArrayList<EgressAgent> clients = new ArrayList<>();
		Map<Behavior,Boolean> behaviors = new IdentityHashMap<>();
		
		Function<Behavior, Boolean> isTeamClient = behavior->{
			for(WaitForAssistance ao : behavior.flatten(WaitForAssistance.class)){			
				if(ao.getTeamFilter().test(team))
					return true;
			}
			return false;
		};
		
		
		allAgents.forEach(agent->{
			boolean client = behaviors.computeIfAbsent(agent.getBehavior(),isTeamClient);
			if(client)
				clients.add(agent);
		});
		
		// The order list receives the stored order as-is, while the all-agents list gets every
		// agent for use by AddOccDlg.
		d_clients.load(clients, team);
		d_agentOrderList.load(agentOrder, team);
		
		d_allAgentsList.load(allAgents,team);
	}
	
	
	
	/**
	 * loads the occupants whose behavior assists this team
	 */
	private void loadAssistants(Collection<EgressAgent> allAgents,AssistedEvacTeam team) {
		
		ArrayList<EgressAgent> assistants = new ArrayList<>();
		Map<Behavior,Boolean> behaviors = new IdentityHashMap<>();
		
		Function<Behavior, Boolean> joinsTeam = behavior->{
			for(AssistOccupants ao : behavior.flatten(AssistOccupants.class)){			
				if(ao.get(AssistOccupants.TEAM)==team)
					return true;
			}
			return false;
		};
		
		allAgents.forEach(agent->{
			boolean teamPlayer = behaviors.computeIfAbsent(agent.getBehavior(),joinsTeam);
			if(teamPlayer)
				assistants.add(agent);
		});
		
		d_agentPlayersList.load(assistants,team);
	}
	
	/**
	 * a model that supports filters while hiding the actual objects in the model from the 
	 * user of this model.
	 */
	public static class FilteredListModel<T> extends DefaultListModel {
		private static final long serialVersionUID = 7527165985890393986L;
		private final List<T> d_allElements = new ArrayList<>();
		private Predicate<T> d_filter;
		
		public FilteredListModel(Class<T> clazz, Predicate<T> filter){
			d_filter = filter;
		}
		
		public List<T> getAllItems(){
			return d_allElements;
		}
		
		public void setFilter(Predicate<T> filter){
			// Compared by reference; passing the same predicate instance skips the rebuild.
			if(filter == d_filter)
				return;
			
			d_filter = filter;
			syncFilter();
		}
		
		/**
		 * Rebuilds the visible list from the full list, so visible order follows insertion order.
		 */
		private void syncFilter(){
			super.removeAllElements();
			for(Object element : theUtil.filter(d_allElements, d_filter))
				super.addElement((T) element);
		}
		
		public void showAll(){
			setFilter(Predicates.alwaysTrue());
		}
		
		
		@Override
		public void add(int index, Object element) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		@Override
		public Object remove(int index) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		@Override
		public void removeElementAt(int index) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		@Override
		public void removeRange(int fromIndex, int toIndex) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean removeElement(Object obj) {
			// Removes from the full list and from the visible one only when the filter admits the
			// element; the result reports whether the full list held it.
			boolean removed = d_allElements.remove(obj);
			if(d_filter.test((T) obj))
				super.removeElement(obj);
			return removed; 
		}

		@Override
		public void addElement(Object element) {
			// Appends to the full list and, if the current filter accepts it, to the visible list.
			d_allElements.add((T) element);
			if(d_filter.test((T) element))
				super.addElement((T) element);
		}

		@Override
		public void clear() {
			removeAllElements();
		}
		@Override
		public void removeAllElements() {
			// Clears both the visible and the full list; clear delegates here.
			super.removeAllElements();
			d_allElements.clear();
		}
	}
	
	/**
	 * Panel with a title, a scrolled list over a FilteredListModel, an optional filter checkbox in
	 * column 0, and optional command buttons in column 1.
	 */
	public class guiListEditor extends guiPanel {
		private static final long serialVersionUID = 2300576624701571051L;
		private final FilteredListModel<EgressAgent> listModel;
		private JList<EgressAgent> list;
		private CmdButton d_rowUp;
		private CmdButton d_rowDown;
		private CmdButton d_removeBtn;
		private JButton d_addBtn;
		

		private guiCheckBox d_ckFilterToRequests;
		
		private boolean d_filterEnabled;
		/**
		 * Rebuilt by each load for the loaded team; it applies only while the checkbox is ticked.
		 */
		private Predicate<EgressAgent> d_agentFilter = Predicates.alwaysTrue(); // agents requesting assistance from the loaded team
		/**
		 * Extra filter set from outside, such as AddOccDlg's rejection of agents already listed;
		 * it is always ANDed with the request filter.
		 */
		private Predicate<EgressAgent> d_additionalFilter = Predicates.alwaysTrue();
		
		public guiListEditor(String title, boolean upDownButton, boolean addRemoveButton, boolean filterCheckBox) {
			super();
			d_filterEnabled = filterCheckBox;
			listModel = new FilteredListModel<>(EgressAgent.class,Predicates.alwaysTrue());
			list = new JList<EgressAgent>(listModel);
			list.setCellRenderer(new JLabelWithColor());

			d_ckFilterToRequests = new guiCheckBox("<html>"
					+intl("Only show occupants who request assistance<br>from this team"));
			
			// The checkbox exists in every editor, but only editors built with the flag react to
			// it or show it; elsewhere it stays unticked, so syncFilter uses alwaysTrue.
			if(d_filterEnabled){
				// filter on item state change. 
				d_ckFilterToRequests.addItemListener(new ItemListener() {
					
					@Override
					public void itemStateChanged(ItemEvent e) {
						syncFilter();
					}
				});
			}
			
			JScrollPane listScroller = new JScrollPane(list);
			listScroller.setPreferredSize(new Dimension(150, 150));
			setLayout(new GridBagLayout());
			// Title sits in row 0 and the list spans rows 1 to 4; nextRow ends at 6, so the
			// checkbox lands in row 6 below the list.
			int nextRow = 0;
			// column 0
			GridBagUtil.add(this, new guiLabel(title), 0, nextRow++, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.NORTH);
			GridBagUtil.add(this, listScroller, 0, nextRow++, 1, 4, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTH);
			nextRow +=4;
			if(d_filterEnabled)
				GridBagUtil.add(this, d_ckFilterToRequests, 0, nextRow++, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.NORTH);
			
			// column 1
			createActions(upDownButton, addRemoveButton);
		}

		public Predicate<EgressAgent> getFilter(){
			return d_additionalFilter;
		}
		
		/**
		 * Reference comparison, as in FilteredListModel.setFilter.
		 */
		public void setFilter(Predicate<EgressAgent> filter) {
			if(d_additionalFilter==filter)
				return;
			d_additionalFilter = filter;
			syncFilter();
		}
		
		/**
		 * A null input leaves the current contents and filters untouched.
		 */
		public void load(Collection<EgressAgent> input, AssistedEvacTeam dataObj){
			if(input == null){
				return;
			}
			
			// build a filter to quickly exclude agents who's behavior does not apply to the selected team
			Predicate<Behavior> behaviorFilter = Filters.cache(behavior->{
				for(WaitForAssistance wfa : behavior.flatten(WaitForAssistance.class)){
					if(wfa.getTeamFilter().test(dataObj)){
						return true;
					}
				}
				return false;
			});
			
			// Replaced before any syncFilter runs so the checkbox listener and the final sync use
			// the new team's test.
			d_agentFilter = agent->behaviorFilter.test(agent.getBehavior());
			
			// Cleared first, so the sync fired by ticking the checkbox runs on an empty model; the
			// full sync after adding covers the new elements.
			listModel.clear();
			if(d_filterEnabled)
				d_ckFilterToRequests.setSelected(true);
			input.forEach(a->listModel.addElement(a));
			syncFilter();
		}
		
		private void syncFilter() {
			// Unticked means every agent passes the request test, leaving only the additional
			// filter in force.
			Predicate<EgressAgent> filter = d_ckFilterToRequests.isSelected() ? d_agentFilter: Predicates.alwaysTrue();
			filter = Predicates.and(filter,d_additionalFilter);
			listModel.setFilter(filter);
		}
		
		/**
		 * Reads the visible model, so agents hidden by a filter are left out of the saved list.
		 */
		public List<EgressAgent> save(){
			Object[] wrapedAgents = listModel.toArray();
			return Stream.of(wrapedAgents).map(o->(EgressAgent)o).collect(Collectors.toList());
		}
		
		public List<EgressAgent> getSelectedItems(){
			return list.getSelectedValuesList();
		}
		
		public List<EgressAgent> getAllItems(){
			return listModel.getAllItems();
		}
		
		public Object[] getAllItemsArray(){
			return listModel.toArray();
		}
		
		public void addItem(EgressAgent item){
			listModel.addElement(item);
		}
		
		/**
		 * Buttons start at row 1 beside the list: Add and Remove take rows 1 and 2 when present,
		 * and the move buttons take the next two rows.
		 */
		private void createActions(boolean upDownButton, boolean removeButton) {
			int nextRow = 1;
			if (removeButton) {
				d_addBtn = new CmdButton(new Add());
				d_removeBtn = new CmdButton(new Remove());
				GridBagUtil.add(this, d_addBtn, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0.0, 0.0, GridBagConstraints.NORTH);
				GridBagUtil.add(this, d_removeBtn, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0.0, 0.0, GridBagConstraints.NORTH);
			}
			if (upDownButton) {
				d_rowUp = new CmdButton(new MoveRowUp(list, listModel));
				d_rowDown = new CmdButton(new MoveRowDown(list, listModel));
				GridBagUtil.add(this, d_rowUp, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0.0, 0.0, GridBagConstraints.NORTH);
				GridBagUtil.add(this, d_rowDown, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0.0, 0.0, GridBagConstraints.NORTH);
			}
		}

		public class JLabelWithColor extends DefaultListCellRenderer{
			private static final long serialVersionUID = 538053496624961872L;

			@Override
			public Component getListCellRendererComponent(JList<?> list,Object value, int index, boolean isSelected,boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Styling is delegated to guiUtil with the model data and a repaint callback for
				// this list.
				guiUtil.decorateCellRenderer(d_md,list::repaint, value, this, isSelected, cellHasFocus);
				return c;
			}
		}
		
		/* command to move up the selected row */
		public class MoveRowUp extends AbstractCommand {

			private DefaultListModel<Object>	d_model;
			private JList<?> d_list;
			public MoveRowUp(JList<?> list, DefaultListModel<Object> model) {
				super(intl("Move Up"), "graphics/Up16.gif");
				d_list = list;
				d_model = model;
			}

			@Override
			public void execute() {
				super.execute();
				// No selection gives -1 and does nothing; the top row cannot move up.
				int moveIdx = d_list.getSelectedIndex();
				if (moveIdx == -1) {
					return;
				}
				if (moveIdx > 0) {
					int from = moveIdx;
					int to = moveIdx - 1;
					Object aObject = d_model.getElementAt(from);
					Object bObject = d_model.getElementAt(to);
					// set writes only the visible entries of the FilteredListModel, which is the
					// order save reads back.
					d_model.set(from, bObject);
					d_model.set(to, aObject);
					d_list.setSelectedIndex(moveIdx - 1);
					d_list.ensureIndexIsVisible(moveIdx - 1);
					// Sets the enclosing panel's flag so the reorder is reported by isModified.
					d_isModified = true;
				}
			}
		}
		/* move selected row down */
		public class MoveRowDown extends AbstractCommand {

			private DefaultListModel<Object>	d_model;
			private JList<?> d_list;
			
			public MoveRowDown(JList<?> list, DefaultListModel<Object> model) {
				super(intl("Move Down"), "graphics/Down16.gif");
				d_list = list;
				d_model = model;
			}

			@Override
			public void execute() {
				super.execute();
				int moveIdx = d_list.getSelectedIndex();
				if (moveIdx == -1) {
					return;
				}
				// The last row cannot move down; the bound uses the editor's own model size.
				if (moveIdx < listModel.getSize() - 1) {
					int from = moveIdx;
					int to = moveIdx + 1;

					Object aObject = d_model.getElementAt(from);
					Object bObject = d_model.getElementAt(to);
					d_model.set(from, bObject);
					d_model.set(to, aObject);
					d_list.setSelectedIndex(moveIdx + 1);
					d_list.ensureIndexIsVisible(moveIdx + 1);
					d_isModified = true;
				}
			}
		}
		
		/* command to remove a row */
		public class Remove extends AbstractCommand {
			public Remove() {
				super(intl("Remove"), "");
			}
			
			
			@Override
			public void execute() {
				super.execute();
				List<EgressAgent> selItems = getSelectedItems();
				// Each removal updates both the full and visible lists of the model.
				selItems.forEach(eaw->listModel.removeElement(eaw));
				d_isModified = true;
			}
		}

		/* command to add a row */
		public class Add extends AbstractCommand {

			public Add() {
				super(intl("Add..."), "");
			}
			@Override
			public void execute() {
				super.execute();
				// The dialog itself appends the chosen agents; a result of 1 marks acceptance.
				AddOccDlg dlg = new AddOccDlg(d_owner, intl("Add occupants to be assisted"),d_dataObj);

				if (dlg.doModal() == 1) {
					d_isModified = true;
				}
			}
		}
	} // guiListEditor
	

	public class AddOccDlg extends guiDialog {

		private static final long serialVersionUID = 274142287731916959L;

		/* create the add occupants dialog */
		public AddOccDlg(Window owner, String title,AssistedEvacTeam dataObj) {
			super(owner, title, 9);
			// Ticking the checkbox narrows the pool to agents that request help from this team.
			d_allAgentsList.d_ckFilterToRequests.setSelected(true);
			setDialogComponent(d_allAgentsList);
			setResizable(true);
			
			// make sure we don't select an agent twice.
			Set<EgressAgent> currSel = new IdentityHashSet<>(d_agentOrderList.getAllItems());
			d_allAgentsList.setFilter(Filters.reject(currSel));
		}

		@Override
		public int doModal() {
			// On acceptance the agents selected in the pool are appended to the priority list in
			// selection order.
			int result = super.doModal();
			if (result == 1) {
				// add all selected agents to the list of clients
				List<EgressAgent> selectedAgents = d_allAgentsList.getSelectedItems();
				selectedAgents.forEach(eaw->{
					d_agentOrderList.addItem(eaw);
					d_isModified = true;
				});
			}
			// unfilter
			d_agentOrderList.setFilter(Predicates.alwaysTrue());
			return result;
		}
	};

	/**
	 * Each constant carries the combo text, which doubles as its card key, and a tooltip; an empty
	 * stored order means DISTANCE.
	 */
	private enum Priority {
		LIST(intl("Specified in the list below"),"<html>"+intl("Listed clients are assisted in the listed order.<br>Unlisted clients are assisted afterward based on distance.")),
		DISTANCE(intl("Distance to assistants"),intl("Clients closest to assistants are assisted first."));
		
		public final String name;
		public final String tt;
		
		Priority(String name,String tt){
			this.name = name;
			this.tt = tt;
		}
	}
	
	/**
	 * Assigned in the constructor before the listeners that read it are registered.
	 */
	private final guiComboBox<Priority> m_cbOccsOrder;
}
