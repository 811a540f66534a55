/*
 * Swing property panel for creating occupant sources in one of three ways: from a rectangle, from
 * a door or from a room. Three radio buttons share one listener. It flips a CardLayout to the
 * matching sub-panel, sizes the card panel to that card and records the choice as the props'
 * state. setProps stores the props through a weak reference, and updateFromProps pushes them into
 * the card that the state names. The door and room cards each hold a combo box and a Create button
 * that runs an undoable edit adding an occupant source for the selected component.
 */
package merlin.mv.gui;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.OccSourceProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Predicates;

public class NewOccSourcePanel extends APropEditPanel<OccSourceProps>
{
	private static final long serialVersionUID = 6852839832673403317L;
	private final NewRectPanel d_rectPanel;
	private final CompPanel<EgressDoor> d_doorPanel;
	private final CompPanel<IEgressOccupiable> d_roomPanel;
	private final guiRadioButton d_boxRB;
	private final guiRadioButton d_doorRB;
	private final guiRadioButton d_roomRB;
	/**
	 * Holds the edited props through a weak reference tied to this panel; props() reads it back,
	 * and the radio listener writes the chosen mode into it through setState.
	 */
	private final MerlinProps.WeakRef<OccSourceProps> d_props = new MerlinProps.WeakRef<>(this);
	
	public NewOccSourcePanel(MerlinData md)
	{
		super(OccSourceProps.COMP_SET);
		
		d_rectPanel = new NewRectPanel(md);
		
		d_doorPanel = new CompPanel<EgressDoor>(md, EgressDoor.class);
		// Only the room list is narrowed, by OccSourceObj.occsAllowedFilter(); the door list goes
		// through the two-argument constructor, which accepts every door.
		d_roomPanel = new CompPanel<IEgressOccupiable>(md, IEgressOccupiable.class, OccSourceObj.occsAllowedFilter());
		
		guiPanel optionPnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(optionPnl);
		
		// The rectangle option starts selected so it matches the card CardLayout shows first,
		// which is the first one added below.
		d_boxRB = new guiRadioButton(Intl.intl("From rectangle"), true);
		d_doorRB = new guiRadioButton(Intl.intl("From door"), false);
		d_roomRB = new guiRadioButton(Intl.intl("From room"), false);
		
		// Grouping makes the three buttons mutually exclusive, so the listener can decide by
		// checking which single one is selected.
		guiUtil.group(new AbstractButton[] {d_boxRB, d_doorRB, d_roomRB});
		
		gb.addRow(d_boxRB);
		gb.addRow(d_doorRB);
		gb.addRow(d_roomRB);
		
		CardLayout cardLayout = new CardLayout();
		guiPanel cardPanel = new guiPanel(cardLayout);
		
		// Card names are the enum constants' toString values; the listener shows cards by the same
		// strings, so the two must stay in step.
		cardPanel.add(d_rectPanel, NewOccSourcePanelOptions.FROM_RECTANGLE.toString());
		cardPanel.add(d_doorPanel, NewOccSourcePanelOptions.FROM_DOOR.toString());
		cardPanel.add(d_roomPanel, NewOccSourcePanelOptions.FROM_ROOM.toString());
		
		NewOccSourceActionListener actionListener = new NewOccSourceActionListener(d_boxRB, d_doorRB, d_roomRB, cardLayout, cardPanel);
		
		d_boxRB.addActionListener(actionListener);
		d_doorRB.addActionListener(actionListener);
		d_roomRB.addActionListener(actionListener);
		
		addSection(optionPnl);
		addSeparator();
		addSection(cardPanel);
	}
	
	@Override
	public void setProps(OccSourceProps props)
	{
		// break out early if we have no props
		d_props.set(props);
		// The reference is updated even for null, so props() then returns null, but no field is
		// refreshed.
		if (props == null)
			return;
		
		updateFromProps(props);
	}
	
	@Override
	public OccSourceProps props()
	{
		return d_props.val();
	}
	
	@Override
	protected void updateFromProps(OccSourceProps props)
	{
		// Only the content of the matching card is refreshed: the rectangle card gets the whole
		// props, while door and room just select props.component in their combo box.
		switch (props.state)
		{
			case FROM_RECTANGLE:
				d_rectPanel.setProps(props);
				break;
			case FROM_DOOR:
				d_doorPanel.compCB.setSelectedItem(props.component);
				break;
			case FROM_ROOM:
				d_roomPanel.compCB.setSelectedItem(props.component);
				break;
			default:
				// leave panel blank or whatever
				break;
		}
	}
	
	public enum NewOccSourcePanelOptions
	{
		FROM_RECTANGLE,
		FROM_DOOR,
		FROM_ROOM
	}
	
	/**
	 * Card offering a combo box of model components of type T, plus a Create button that adds an
	 * occupant source for the chosen one.
	 */
	private class CompPanel<T extends IEgressComp> extends guiPanel
	{
		private static final long serialVersionUID = 1418367488414789391L;
		MerlinComboBox<T> compCB;
		
		public CompPanel(MerlinData md, Class<T> clazz)
		{
			// With no filter given, Predicates.alwaysTrue() lists every component of the class.
			this(md, clazz, Predicates.alwaysTrue());
		}
		
		public CompPanel(MerlinData md, Class<T> clazz, Predicate<? super T> filter)
		{
			compCB = new MerlinComboBox<T>(md, clazz, filter);
			
			// make sure the combo box is wide enough!
			Dimension psCB = compCB.getPreferredSize();
			// Keeps the combo's preferred height but fixes its width at 100 pixels.
			psCB.width = 100;
			compCB.setPreferredSize(psCB);
			
			JButton createBtn = new JButton(Intl.intl("Create"));
			
			// make the button smaller
			Dimension ps = createBtn.getPreferredSize();
			// Shrinks the button by 4 pixels in height so it sits closer to the combo box's
			// height.
			ps.height -= 4;
			createBtn.setPreferredSize(ps);
			
			createBtn.addActionListener(new ActionListener()
			{
				@SuppressWarnings("unchecked")
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// make sure there is a selected component to create an occ source for
					T selectedComp = (T) compCB.getSelectedItem();
					// An empty combo box yields null, and the click then does nothing.
					if (selectedComp == null)
						return;
					
					// wrap the edit in an op
					AMerlinOp modOp = new AMerlinOp()
					{
						@Override
						public void run(MerlinApp app, MerlinData md)
						{
							// we will be creating a bunch of things that need names - set up a name generator
							INameGenerator nameGenerator = md.occSourceNameGen;
							
							// Undoable edit
							try (final MerlinData.WriteLock lock = md.lockWrite())
							{
								// The undo group is opened while the write lock is held; the
								// finally block closes it even if adding the source throws, and
								// the lock is released after that.
								Undo.begin(Intl.intl("New Occupants Source"));
								Undo.insertUndoEntry_restoreSelection(md);
								try
								{
									// Wraps the single selected component in a one-element set, as
									// addOccSources takes a collection.
									AddOccupantSourceAction.addOccSources(md, nameGenerator, Collections.singleton(selectedComp));
								}
								finally
								{
									Undo.end(md);
								}
							}
						}
					};
					
					// run the edit
					UIHook.run(null, "NewOccSourcePanel.addOccSource", modOp, UIHook.RETAIN_MODELESS_OPS);
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(compCB, createBtn);
		}
	}
	
	private class NewOccSourceActionListener implements ActionListener
	{
		private final guiRadioButton boxRB;
		private final CardLayout cardLayout;
		private final guiPanel cardPanel;
		private final guiRadioButton doorRB;
		private final guiRadioButton roomRB;
		
		public NewOccSourceActionListener(guiRadioButton boxRB, guiRadioButton doorRB, guiRadioButton roomRB, final CardLayout cardLayout,
			final guiPanel cardPanel)
		{
			this.boxRB = boxRB;
			this.doorRB = doorRB;
			this.roomRB = roomRB;
			this.cardLayout = cardLayout;
			this.cardPanel = cardPanel;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (boxRB.isSelected())
			{
				cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_RECTANGLE.toString());
				// CardLayout sizes its container to the largest card by default; setting the
				// preferred size to the visible card keeps the panel fitted to it.
				cardPanel.setPreferredSize(d_rectPanel.getPreferredSize());
				props().setState(NewOccSourcePanelOptions.FROM_RECTANGLE);
			}
			else if (doorRB.isSelected())
			{
				cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_DOOR.toString());
				cardPanel.setPreferredSize(d_doorPanel.getPreferredSize());
				props().setState(NewOccSourcePanelOptions.FROM_DOOR);
			}
			else
			{
				// Falls through to the room option when neither of the other two buttons is
				// selected.
				assert roomRB.isSelected();
				cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_ROOM.toString());
				cardPanel.setPreferredSize(d_roomPanel.getPreferredSize());
				props().setState(NewOccSourcePanelOptions.FROM_ROOM);
			}
		}
	}
}
