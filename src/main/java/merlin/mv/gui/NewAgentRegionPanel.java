/*
 * Builds the panel for dropping a region of agents from three sections that share one
 * AgentRegionDropper: a name, placement mode with profile and behavior distributions, and the
 * agent count. Each section copies dropper values into its controls in updateFromProps and writes
 * control values back in updateToProps. The count is either a fixed number or a density, picked
 * from predefined occupant-area specs or typed as a custom area per agent.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import javax.swing.ListCellRenderer;

import merlin.Intl;
import merlin.builders.AgentRegionDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ValueRange;
import thunderheadeng.util.stat.IUrn;

public class NewAgentRegionPanel extends APropEditPanel<AgentRegionDropper>
{
	private static final long serialVersionUID = -10777475736080672L;
	
	private final APropEditPanel<AgentRegionDropper> d_countPanel, d_spacingPanel, d_namePanel;

	public NewAgentRegionPanel(MerlinData md)
	{
		super();

		//name
		d_namePanel = new NamePanel(md);
		
		//counts
		d_countPanel = new CountPanel(md);
		
		//spacings profile
		d_spacingPanel = new SpacingProfilePanel(md);
				
		addSection(d_namePanel);
		addSeparator();
		addSection(d_spacingPanel);
		addSeparator();
		addSection(d_countPanel);
	}

	/**
	 * The inherited observer callback is overridden with an empty body, so notifications reaching
	 * the outer panel change nothing here.
	 */
	@Override
	public void update(Observable o, Object arg) { }

	private class NamePanel extends APropEditPanel<AgentRegionDropper>
	{
		private static final long serialVersionUID = 2923119494224293604L;
		
		private final guiTextField d_name = new guiTextField();
		
		public NamePanel(MerlinData md)
		{
			super(AgentRegionDropper.SPACING_CHANGED, AgentRegionDropper.PROFILE_CHANGED,
					AgentRegionDropper.BEHAVIOR_CHANGED, AgentRegionDropper.NAME_CHANGED);
			
			//name box
			Dimension d = d_name.getPreferredSize();
			// Widens the name box to 1.5 times its default preferred width, e.g. 100 becomes 150,
			// with the same height; the int cast drops any fraction.
			d_name.setPreferredSize(new Dimension((int)(1.5*d.width), d.height));
			d_name.setToolTipText(Intl.intl("Name"));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 2;
			gb.addRow(d_name, 1.0, 2);
			
			addDefaultTFAction(d_name);
		}
		
		@Override
		protected void updateFromProps(AgentRegionDropper props)
		{
			// With no dropper the field keeps its current text.
			if(props != null)
			{
				d_name.setValue(props.getName());
			}
		}
		
		@Override
		protected void updateToProps(AgentRegionDropper props)
		{
			// Without a dropper there is nothing to write to.
			if(props == null) return;
			props.pause();
			props.updateName(d_name.getValue());
			props.resume();
		}
	}
	
	private class CountPanel extends APropEditPanel<AgentRegionDropper>
	{
		private static final long serialVersionUID = -8532636617530946868L;
		
		/**
		 * Marker entry for the density combo box: updateDensityField and updateToProps compare the
		 * selection with it by identity to tell a typed custom area from a predefined spec.
		 */
		private final IOccArea OAREA_CUSTOM = new OccArea(Intl.intl("Custom:"), new UnitDouble(5.0, EnglishUS.unit(4)));
		
		private guiRadioButton d_rbByNumber = new guiRadioButton(Intl.intl("Count:"));
		private guiIntField d_fldByNumber;
		private guiRadioButton d_rbByDensity = new guiRadioButton(Intl.intl("Density:"));
		private guiComboBox<IOccArea> d_cbByDensity;
		private MerlinUDF d_fldByDensity;
		
		public CountPanel(MerlinData md)
		{
			super(AgentRegionDropper.COUNT_CHANGED);
			// Grouping makes the two radio buttons exclusive, so updateToProps finds at most one
			// of its two branches selected.
			new guiButtonGroup(d_rbByNumber, d_rbByDensity);
			
			//by number
			d_fldByNumber = new guiIntField(0, IntVR.above(0, true));
			LinkStatus.link(d_rbByNumber, d_fldByNumber);
			
			//by density - pre-defined types
			d_cbByDensity = new guiComboBox<>();
			// The custom marker is the first entry, ahead of the specs from
			// OccAreaMgr.getNonEmptySpecs().
			d_cbByDensity.addItem(OAREA_CUSTOM);
			for(IOccArea oArea : OccAreaMgr.getNonEmptySpecs())
			{
				d_cbByDensity.addItem(oArea);
			}
			ListCellRenderer<?> rend = new OccAreaListCellRenderer.RendNoPreview();
			d_cbByDensity.setRenderer(rend);
			
			//by density - area spec
			d_fldByDensity = new MerlinUDF(2);
			UnitDouble dMin = new UnitDouble(0.0, SIUS.unit(UnitSystem.AREA_PER_OCC));
			// The density field's range starts at zero area per occupant, given in SI units.
			d_fldByDensity.setValueRange((ValueRange) UnitDoubleVR.above(dMin, true));
			LinkStatus.link(d_rbByDensity, d_cbByDensity, d_fldByDensity);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_rbByNumber	, d_fldByNumber);
			gb.addRow(d_rbByDensity	, d_cbByDensity, d_fldByDensity);
			
			addDefaultListener(d_rbByNumber, d_rbByDensity);
			addDefaultTFAction(d_fldByNumber, d_fldByDensity);
			
			// updateDensityField is also called directly below, so the field's editability and
			// value match the custom entry even if selecting it raises no item event.
			d_cbByDensity.addItemListener(new UpdateListener());
			d_cbByDensity.setSelectedItem(OAREA_CUSTOM);
			updateDensityField();
			
			d_rbByNumber.setSelected(true);
		}
		/**
		 * Only the custom entry lets the user type an area; a predefined spec makes the field
		 * read-only and fills it with that spec's area.
		 */
		private void updateDensityField()
		{
			IOccArea selItem = (IOccArea) d_cbByDensity.getSelectedItem();
			boolean custom = selItem == OAREA_CUSTOM;
			d_fldByDensity.setEditable(custom);
			
			//this is a hack so that we can say "5 sq. m. per agent" not "0.2 agent per sq. m."
			d_fldByDensity.setValue(selItem.getArea());
			// The tooltip repeats the formatted value so it stays readable when the field is
			// narrow.
			d_fldByDensity.setToolTipText(d_fldByDensity.getText());
		}
		private class UpdateListener implements ItemListener
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				updateDensityField();
				// Choosing a different density entry refreshes the field and also writes the count
				// straight to the dropper.
				updateToProps(props());
			}
		}
		
		@Override
		protected void updateFromProps(AgentRegionDropper props)
		{
			// Only the control matching the count's type is refreshed: a ConstOccCount fills the
			// number field, an IOccArea fills the density field; radio buttons and combo selection
			// are left untouched.
			if(props.getOccCount() instanceof ConstOccCount)
			{
				ConstOccCount cc = (ConstOccCount) props.getOccCount();
				d_fldByNumber.setValue(cc.count);
			}
			else if(props.getOccCount() instanceof IOccArea)
			{
				IOccArea oArea = (IOccArea) props.getOccCount();
				UnitDouble udArea = oArea.getArea();
				d_fldByDensity.setValue(udArea);
				d_fldByDensity.setToolTipText(d_fldByDensity.getText());
			}
		}
		
		@Override
		protected void updateToProps(AgentRegionDropper props)
		{
			if(d_rbByNumber.isSelected())
			{
				props.setOccCount(new ConstOccCount((Integer) d_fldByNumber.getValue()));
			}
			else if(d_rbByDensity.isSelected())
			{
				IOccArea selItem = (IOccArea) d_cbByDensity.getSelectedItem();
				boolean custom = selItem == OAREA_CUSTOM;
				// A custom density becomes a new OccArea built from the typed area; a predefined
				// spec is stored as the same object held in the combo box.
				if(custom) props.setOccCount(new OccArea((UnitDouble) d_fldByDensity.getValue()));
				else props.setOccCount(selItem);
			}
		}
	}
	
	private class SpacingProfilePanel extends APropEditPanel<AgentRegionDropper>
	{
		private static final long serialVersionUID = 2923119494224293604L;
		
		/**
		 * Their values are cast to IUrn when written to the dropper.
		 */
		private final DistributionEditor<OccProfile> d_profilesDistEd;
		private final DistributionEditor<Behavior> d_behaviorsDistEd;
		private final guiRadioButton d_uniformRB, d_randomRB;
		// guards against feedback between the two update directions
		private final Semaphore d_lock = new Semaphore(1);
		
		public SpacingProfilePanel(MerlinData md)
		{
			super(AgentRegionDropper.SPACING_CHANGED,
				AgentRegionDropper.PROFILE_CHANGED, AgentRegionDropper.BEHAVIOR_CHANGED);
			
			//mode
			Pair<guiRadioButton, guiRadioButton> placementBtns = guiUtil.createPlacementButtons();
			d_uniformRB = initButton(placementBtns.v1);
			d_randomRB = initButton(placementBtns.v2);
			
			// Any change reported by either distribution editor writes both distributions and the
			// placement mode back to the dropper.
			final Observer distListener = new Observer() {@Override
			public void update(Observable o, Object arg)
			{
				updateToProps(props());
			}};
			d_profilesDistEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null/*no expr editor*/);
			d_behaviorsDistEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null/*no expr editor*/);
			d_profilesDistEd.addObserver(distListener);
			d_behaviorsDistEd.addObserver(distListener);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 2;
			gb.addRow(new Object[]{Intl.intl("Placement:"),d_uniformRB, d_randomRB});
			gb.addRow(new Object[]{Intl.intl("Profile:"), d_profilesDistEd, 1.0, 2});
			gb.addRow(new Object[]{Intl.intl("Behavior:"), d_behaviorsDistEd, 1.0, 2});
		}

		@Override
		protected void updateFromProps(AgentRegionDropper props)
		{
			// If updateToProps currently holds the permit, this returns without touching the
			// editors, so a half-written state is not read back.
			if(!d_lock.tryAcquire()) return;
			//update values
			if(props != null)
			{
				d_profilesDistEd.setValue(props.getProfileDist());
				d_behaviorsDistEd.setValue(props.getBehaviorDist());
				// Spacing 0 maps to the uniform button and 1 to the random button, matching how
				// updateToProps writes them.
				d_uniformRB.setSelected(props.getSpacing() == 0);
				d_randomRB.setSelected(props.getSpacing() == 1);
			}
			d_lock.release();
		}
		@Override
		protected void updateToProps(AgentRegionDropper props)
		{
			if(!d_lock.tryAcquire()) return;
			// The finally block returns the permit on the null-dropper early return and if a
			// setter throws, so later updates in either direction are not shut out.
			try{
				if(props == null) return;
				props.pause();
				props.setProfileDist((IUrn) d_profilesDistEd.getValue());
				props.setBehaviorDist((IUrn) d_behaviorsDistEd.getValue());
				// Any state other than uniform selected is written as spacing 1.
				if(d_uniformRB.isSelected()) props.setSpacing(0);
				else props.setSpacing(1);
				props.resume();
			}finally
			{
				d_lock.release();
			}
		}
	}
}
