package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
* Provides some base functionality, support for 
* blocks of related entry, and serves as a proxy
* for delegating props (used for external properties
* as well as models).
*/
public abstract class APropEditPanel<PropType extends MerlinProps>
extends guiPanel
implements Observer, IPropEditor{

	private static final long serialVersionUID = 1L;
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<>(this);
	private int d_col = 0;
	int d_numSections = 0;
	private final Object[] d_interestingChanges;
	
	/**
	* Called after the panel has become visible
	* (initial popups have disappeared).
	 */
	@Override
	public void activate(){
		//intentially empty
	}
	
	/**
	* Return optional containing type if type is
	* either this panel, or a subcomponent, 
	* otherwise return an empty optional. 
	* 
	* Should be used with out most
	* caution.
	* 
	* Will give the wrong responses with nested
	* APropEditPanels for any values T except 
	* for a APropEditPanel, in which case the
	* first parent will be returned.
	* 
	* @param type
	* @return 
	*/
	public <T> Optional<T> getComponent(Class<? extends T> type){
		// The panel itself is tested first, so a subclass asking for its own type gets this panel
		// and no child.
		if(type.isInstance(this)) 
			return Optional.of(type.cast(this));
		// Breadth first search over the component tree, so the shallowest matching descendant
		// wins; among siblings the lowest index wins.
		Deque<Container> open = new ArrayDeque<>();
		open.addLast(this);
		while(!open.isEmpty()){
			Container cont = open.removeFirst();
			int ccount = cont.getComponentCount();
			for(int m=0; m<ccount; m++){
				Component child = cont.getComponent(m);
				if(type.isInstance(child)) return Optional.of(type.cast(child));
				if(child instanceof Container)
					open.addLast((Container)child);
			}
		}
		// Empty when neither this panel nor any descendant matches.
		return Optional.empty();
	}
	
	/**
	* The write equivalent of updateFromProps
	* updates props from GUI.
	* 
	* Should be overriden to update subclass props
	* from gui, super should be called for any
	* changes from super panels to propagate 
	* the associated values to props.
	* 
	* @param props 
	*/
	protected void updateToProps(PropType props){
		//intentially empty
	}
	
	/**
	* Updates GUI to reflect changes to
	* property values 
	* 
	* The default is to do nothing on changes to
	* props, which is useful for read only
	* panels.
	 * @param props
	*/
	protected void updateFromProps(PropType props){
			//annoyingly empty
	}

	/**
	 * Tracks external changes to the props. Calls updateFromProps
	 * iff one of the interesting changes given at construction changed
	 * and this panel was not the source of the change.
	 * 
	 * @param o
	 * @param arg
	 */
	@Override
	public void update(Observable o, Object arg){
		// props() is read through a weak reference and may turn null between calls, so it is
		// checked before wasSource and aPropChanged use it.
		if(props() != null && !props().wasSource(this)){
			if(aPropChanged(d_interestingChanges))
				updateFromProps(props());
		}
	}	

	@Override
	public Component getComponent(){
		return this;
	}
	
	/**
	* Does nothing by default, may be overriden
	* by subclasses.
	*/
	@Override
	public void commit(){
	}
	
	/**
	* Constructor, must provide set of properties desired
	* to track with the tracked property method
	* @param interestingChanges names of descendent properties of an APropEditPanel that
	are interesting to this prop editor, should never be flags for
	this editor
	 */
	public APropEditPanel(Object... interestingChanges){
		super(new GridBagLayout());
		d_interestingChanges = interestingChanges;
		d_updateToCommand = new IPropEditCommand(){
			@Override
			public void updateProp(Component c, boolean hardValidate){
				componentModified(c, hardValidate);
			}
		};
		this.setBorder(BorderFactory.createEmptyBorder(3,0,3,0));
	}
	
	/**
	* Invoked to unpdate props given the gui
	* state has been modified, constraint 
	* enforcement should be done here
	* 
	* @param c component being modified
	* @param hardValidate if validation should be heavy
	*/
	protected void componentModified(Component c, boolean hardValidate){
	if(props() == null)return; 
	
	// Validation failure aborts before props are paused, so nothing is written and no observers
	// are notified.
	if(!validateData(hardValidate, hardValidate))return;
	// A soft (non hard validating) update names this panel as the change source, so update() skips
	// refreshing this panel's own fields while the user is still typing; a hard update passes null
	// so the panel is refreshed like any other observer.
	Object source = hardValidate ? null : APropEditPanel.this;
	// Pausing batches every write made in updateToProps into one notification, sent when resume is
	// called; resume must follow every pause.
	props().pause(source);
	updateToProps(props());
	props().resume();
	}

	private final IPropEditCommand d_updateToCommand;

	/**
	* Returns base props updateToCommand
	* @return updateToCommand
	*/
	protected IPropEditCommand getUpdateToCommand(){
		return d_updateToCommand;
	}

	/**
	 * Called to set props that underly this
	 * panel, may be overriden to provide additional
	 * features during this operation, normally 
	 * somthing like updaing GUI to match props is
	 * done
	 * 
	 * @param props
	 */
	public void setProps(PropType props){
		// Stored even when null so the panel and its descendants drop the old props;
		// updateFromProps is then skipped since there is nothing to show.
		d_props.set(props);
		setChildProps(this, props); //pass props on to all descendents
		if(props == null)return;
		updateFromProps(props);
	}
	
	/**
	 * Pushes props down the subtree to all
	 * children components that are also prop
	 * editors.
	 * 
	 * @param <T>
	 * @param parent
	 * @param props 
	 */
	@SuppressWarnings("unchecked")
	private static <T extends MerlinProps> void setChildProps (Container parent, T props){
		int compCount = parent.getComponentCount();
		for(int m=0; m<compCount; m++){
			Component comp = parent.getComponent(m);
			// Recursion stops at a nested APropEditPanel because its own setProps pushes the props
			// further down its subtree.
			if(comp instanceof APropEditPanel){
				((APropEditPanel<T>)comp).setProps(props);
			}else if(comp instanceof Container){
				setChildProps((Container)comp, props);
			}
		}
	}

	/**
	* Obtain reference to props
	@return props or null if props not set or are weak and have recently been collected
	 */
	public PropType props(){
		return d_props.val();
	}

	/**
	* Should return true iff the value is tracked by this
	* props file and changed, dual of aPropChanged
	* @param prop
	* @return whether prop changed
	 */
	protected boolean propChanged(Object prop){
		// Assumes props are set; callers reach here only after a null check as in update().
		return props().propChanged(prop);
	}
	
	/**
	* Should return true iff any of the values are tracked by this
	* props file and changed, dual of propChanged
	* @param props
	* @return whether any of props changed
	 */
	protected boolean aPropChanged(Object... props){
		return props().aPropChanged(props);
	}
	
	/**
	 * Also resets the section and column counters
	 */
	@Override
	public void removeAll(){
		super.removeAll();
		// Counters reset so the next addSection again adds the left gutter and the wider first
		// padding.
		d_numSections = 0; 
		d_col = 0;
	}

	protected void add(guiPanel p, JComponent comp, int r, int c, int up, int left, int down, int right){
		GridBagUtil.add(p, comp, r, c, 1, 1, up, left, down, right, 0, 0, 0, GridBagConstraints.WEST);
	}


	public void setPriorSeparatorVisible(Component cont, boolean visible){
		JSeparator prevSep = null;
		boolean found = false;
		// The child list is read under the AWT tree lock so it does not change between the count
		// and the index lookups.
		synchronized(getTreeLock()) {
			int ccount = getComponentCount();
			for(int m=0; m<ccount; m++){
				Component comp = getComponent(m);
				if(comp == cont){
					found = true;
					break;
				}else if(comp instanceof JSeparator)
					prevSep = (JSeparator) comp;
			}
		}
		// Only the last separator before the given component is toggled, and only when that
		// component is a direct child of this panel.
		if(prevSep != null && found){
			prevSep.setVisible(visible);
		}
	}
	
	protected void addSection(Component cont){
		//descendent boderless, edge sections more padding
		setBorder(null);
		
		//descendent sections should have same border (all others do, even if border is empty)	
		if(!(cont instanceof APropEditPanel) && cont instanceof JComponent)
			((JComponent)cont).setBorder(BorderFactory.createEmptyBorder(3,0,3,0));
		
		//adds gutter to left side
		if(d_col == 0){
			// A one pixel strut fills column 0, so sections start from column 1.
			Component spacer = Box.createHorizontalStrut(1);
			GridBagUtil.add(this, spacer, d_col++, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.CENTER);
		}
		
		//first section gets wider left padding
		int leftSep = d_numSections == 0 ?
		12:6;
		addComponent(cont, leftSep);
		d_numSections++;
		
		//if section starts hidden so should separator
		if(!cont.isVisible())
			setPriorSeparatorVisible(cont, false);
	}
	
	/**
	* Manually adds a vertical separator to the container
	* once at least one section has been added.
	 * @return the separator added, or null if no section was added yet
	*/
	protected JSeparator addSeparator(){
		setBorder(null);
		JSeparator sep = null;
		// No separator is placed before the first section, so a divider never leads the row.
		if(d_numSections > 0){
			sep = new JSeparator(JSeparator.VERTICAL);
			addComponent(sep, 6);
		}
		return sep;
	}
	
	private void addComponent(Component c, int leftSep){
		// Every section or separator takes the next column with a horizontal weight of 1.0, so
		// extra width is shared evenly among them.
		GridBagUtil.add(this, c, d_col++, 0, 1, 1, 0, leftSep, 0, 0, 3, 0, 1.0, GridBagConstraints.CENTER);
		GridBagUtil.addHorizontalGlue(this);
	}
	
	/**
	* Common task for many editors, calls
	* add default action with register key
	* as true
	 * @param fields
	*/
	protected void addDefaultTFAction(JTextField... fields){
		addDefaultTFAction(true, fields);
	}
	
	/**
	 * Called to add a basic listener to textfields that calls
	 * the updateProps command.
	 * 
	 * Most editors and pairs of editors work in basic terms,
	 * e.g. set a value in props given input field and call
	 * update, this supports that basic pattern.
	 * 
	 *
	 * @param registerKey if key presses should be registered
	 * @param fields
	 */
	protected void addDefaultTFAction(boolean registerKey,JTextField... fields){
		for(JTextField f:fields)
			addTFAction(f, registerKey, d_updateToCommand);
	}
	
	/**
	 * Supports the common task of adding a listener sequence
	 * to a textfield, including defaults
	 * 
	 * @param field
	 * @param respondToKeys
	 * @param actions
	 */
	protected void addTFActions(JTextField field, boolean respondToKeys, IPropEditCommand... actions){
		for(IPropEditCommand action:actions)
			addTFAction(field, respondToKeys, action);
		// The default update runs after the given actions, so props are written from the field
		// state they leave behind.
		addTFAction(field, respondToKeys, d_updateToCommand);
	}
	
	/**
	 * Adds a textfield listner to focus
	 * this calls epr update
	 * @param field
	 * @param respondToKeys
	 * @param action
	 */
	protected void addTFAction(JTextField field, boolean respondToKeys, IPropEditCommand action){
		if(respondToKeys)field.addKeyListener(new KeyAdapter(){
			@Override
			public void keyReleased(KeyEvent e) {// if key is pressed, no matter how incorrect, it will be tried, and no guard will be presented on blur
				// Every key release attempts a soft update, however incomplete the text is.
				action.updateProp(field, false);
			}
		});
		field.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				if(!e.isTemporary()){//only a deliberate (non temporary) focus change triggers the hard validating update
					action.updateProp(field, true);
				}
			}
		});
	}
	
	/**
	 * Init value field which is a boiler plate listener
	 * on props.modified()
	 * @param <T>
	 * @param field
	 * @param actions
	 * @return 
	 */ 
	protected <T extends JTextField> T initValueField(T field, IPropEditCommand... actions){
		return initValueField(field, true, actions);
	}
	
	/**
	* Same as initValueField, only to be called with
	* all other action commands same as hitting 
	* enter
	* @param <T>
	* @param field
	* @param respondToKeys
	* @param actions
	* @return 
	*/
	protected <T extends JTextField> T initValueField(T field, boolean respondToKeys, IPropEditCommand... actions){
		Dimension ps = field.getPreferredSize();
		// Shrinks the preferred height by 2 pixels; e.g. 22 becomes 20.
		ps.height -= 2;
		field.setPreferredSize(ps);
		// Ten columns give fields a uniform preferred width whatever their initial text.
		field.setColumns(10);
		addTFActions(field, respondToKeys, actions);
		return field;
	}
	
	/**
	* Common task, add action listener that fires all
	* with update being fired last
	 * @param btns
	*/
	protected void addDefaultListener(AbstractButton... btns){
		for(AbstractButton btn:btns)
			addActionListener(btn, d_updateToCommand);
	}
	
	/**
	 * Adds action listener for button and the property
	 * update command
	 * 
	 * 
	 * @param btn
	 * @param actions
	 */
	protected void addActionListeners(AbstractButton btn, IPropEditCommand... actions){
		for(IPropEditCommand cmd:actions)
			addActionListener(btn, cmd);
		addActionListener(btn, d_updateToCommand);
	}
	
	/**
	* Adds action listener to given
	* button with specified command
	* 
	* @param btn
	* @param cmd
	*/
	protected void addActionListener(AbstractButton btn, IPropEditCommand cmd){
		btn.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// Button actions always validate hard, since a click is a completed edit.
				cmd.updateProp(btn, true);
			}
		});
	}
	
	/**
	* Adds the default update command as value
	* listener to each editor
	*/
	protected void addDefaultListener(IValEditor<?>... editors){
		for(IValEditor<?> editor:editors)
			editor.addValueListener(e-> d_updateToCommand.updateProp(editor.getComponent(), true));
	}
	
	/**
	* Adds boiler plate listener to combo box that fires
	* command with value updated
	* 
	* @param <T>
	* @param cb
	* @return 
	*/
	@SuppressWarnings("unchecked")
	protected <T extends JComboBox> T initComboBox(T cb){
		Dimension ps = cb.getPreferredSize();
		ps.height -= 2;
		cb.setPreferredSize(ps);
		cb.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e){
				// Combo boxes fire a DESELECTED event for the old item as well; reacting only to
				// SELECTED keeps one update per change.
				if(e.getStateChange() == ItemEvent.SELECTED){
					d_updateToCommand.updateProp(cb, true);
				}
			}
		});
		return (T)(JComboBox)cb;
	}
	
	/**
	 * Initilize button, manual add listener to local props and
	 * shrink button by four pixles
	 * 
	 * @param <T>
	 * @param btn
	 * @param actions
	 * 
	 * @return 
	 */
	protected <T extends AbstractButton> T  initButton(T btn, IPropEditCommand... actions){
		if(btn instanceof JButton){
			Dimension ps = btn.getPreferredSize();
			ps.height -= 4;
			btn.setPreferredSize(ps);//smaller button so it fits within the area of surrounding combo boxes
		}
		addActionListeners(btn, actions);
		return btn;
	}
}
