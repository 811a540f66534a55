/*
 * Assembles the panel for placing one new agent from three stacked sections that all work on the
 * same AgentDropper: profile, behavior and optional orientation; location; and a Create button.
 * setProps hands that dropper to the outer panel and to each section, so every section reads from
 * and writes to the same object. The Create button is enabled from the dropper's canCreate() and,
 * once validation passes, asks the dropper to create and add the agent.
 */
package merlin.mv.gui;

import java.util.concurrent.Semaphore;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;

public class NewAgentPanel extends APropEditPanel<AgentDropper>
{
	private static final long serialVersionUID = -5247964537358776929L;
	private MerlinData d_data;
	private APropEditPanel<AgentDropper> d_createPanel;
	private APropEditPanel<AgentDropper> d_locPanel;
	private APropEditPanel<AgentDropper> d_propsPanel;
	
	public NewAgentPanel(MerlinData data)
	{
		super();
		d_data = data;
		
		d_propsPanel = new PropsPanel(d_data);
		d_locPanel = new LocPanel();
		d_createPanel = new CreateBtPanel();
		
		addSection(d_propsPanel);
		addSeparator();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}
	
	@Override
	public void setProps(AgentDropper props)
	{
		super.setProps(props);
		
		// The sections are separate edit panels, so each is given the same dropper directly here
		// in addition to the superclass call.
		d_createPanel.setProps(props);
		d_locPanel.setProps(props);
		d_propsPanel.setProps(props);
	}
	
	private static class CreateBtPanel extends APropEditPanel<AgentDropper>
	{
		private static final long serialVersionUID = 2540141589483680525L;

		/**
		 * The action receives c and hardValidate and passes hardValidate as both validateData
		 * arguments; on a failed validation it returns without creating anything, otherwise c goes
		 * to createAndAddAgent.
		 */
		private JButton d_createBtn = initButton(new JButton(Intl.intl("Create")), (c, hardValidate) ->
		{
			if(!validateData(hardValidate, hardValidate)) return;
			props().createAndAddAgent(c);
		});
		
		public CreateBtPanel()
		{
			super(AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED);
			add(d_createBtn);
		}
		
		@Override
		protected void updateFromProps(AgentDropper props)
		{
			// The enabled state is recomputed on every updateFromProps, so the button follows
			// whatever canCreate() reports at that moment.
			d_createBtn.setEnabled(props.canCreate());
		}
		
		/**
		 * Nothing to write back: the section holds only the button, whose action calls the dropper
		 * directly.
		 */
		@Override
		protected void updateToProps(AgentDropper props) { }
	}

	private static class PropsPanel extends APropEditPanel<AgentDropper>
	{
		private static final long serialVersionUID = -8492778769575221471L;
		private final MerlinData d_md;
		
		private final MerlinComboBox<OccProfile> d_profileCB;
		private final MerlinComboBox<Behavior> d_behaviorCB;
		private final guiCheckBox d_orientationCB;
		private final guiUnitDoubleField d_orientation;
		// guards against feedback between the two update directions
		private final Semaphore d_lock = new Semaphore(1);
		
		public PropsPanel(MerlinData md)
		{
			super(AgentDropper.PROFILE_CHANGED, AgentDropper.BEHAVIOR_CHANGED, AgentDropper.CREATE_AGENT);
			d_md = md;
			
			d_profileCB = initComboBox(new MerlinComboBox<>(d_md, OccProfile.class));
			d_behaviorCB = initComboBox(new MerlinComboBox<>(d_md, Behavior.class));
			
			d_orientationCB = initButton(new guiCheckBox(Intl.intl("Orientation:")));
			d_orientation = initValueField(new MerlinUDF(7));
			// updateToProps reads this check box to decide whether the field's value is stored as
			// the orientation or the orientation is removed.
			guiUtil.link(d_orientationCB, d_orientation);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(Intl.intl("Profile:") , d_profileCB	, 1.0);
			gb.addRow(Intl.intl("Behavior:"), d_behaviorCB	, 1.0);
			gb.addRow(d_orientationCB, d_orientation, 1.0);
		}
		
		@Override
		protected void updateFromProps(AgentDropper props)
		{
			// tryAcquire never blocks: if the permit is already taken, the call returns at once
			// and the controls keep their values. A Semaphore has no owner, so a nested call on
			// the same thread is refused too.
			if(!d_lock.tryAcquire()) return;
			d_profileCB.setSelectedItem(props.getParentProfile());
			d_behaviorCB.setSelectedItem(props.getBehavior());
			// The check box reflects whether the dropper defines PROP_INIT_ORIENT locally, while
			// the field below shows getOrientation() either way.
			d_orientationCB.setSelected(props.isDefinedLocally(OccProfile.PROP_INIT_ORIENT));
			d_orientation.setValue(props.getOrientation());
			d_lock.release();
		}

		@Override
		protected void updateToProps(AgentDropper props)
		{
			if(!d_lock.tryAcquire()) return;
			props.pause();
			props.setProfile((OccProfile) d_profileCB.getSelectedItem());
			props.setBehavior((Behavior) d_behaviorCB.getSelectedItem());
			// Ticked stores the field's value as the orientation; unticked removes the orientation
			// instead of setting one.
			if(d_orientationCB.isSelected())
				props.setOrientation((UnitDouble) d_orientation.getValue());
			else
				props.removeOrientation();
			props.resume();
			d_lock.release();
		}
	}
	
	private static class LocPanel extends LocationPanel<AgentDropper>
	{
		private static final long serialVersionUID = 3376930554778086182L;
		
		public LocPanel()
		{
			super(6, AgentDropper.LOC_CHANGED);
		}

		@Override
		protected void updateToProps(AgentDropper props)
		{
			props().setLocation(getValue_2());
		}

		@Override
		protected void updateFromProps(AgentDropper props)
		{
			setValue(props.getLocation());
		}
	}
}
