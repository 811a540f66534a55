/*
 * Builds the editors for occupant source properties and ties each control to a property through
 * connection objects. The constructor creates the widgets, lays them out on three EditorPanel
 * instances (flow rate, distributions, miscellaneous), then attaches the connections. Each
 * connection loads the selected elements' value into its control in initFromProp. It writes the
 * control's value back in setProp, which runs after the control's listener calls onControlChanged.
 * Nested classes supply the component chooser panel, the connection types and an override property
 * that adds undo entries.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.DisabledCurve;
import merlin.data.value.IFunction1d;
import merlin.geom.Geometry;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.Point3dListEditor;
import merlin.gui.value.PopupValEditor;
import merlin.util.Property;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class OccSourcePanel 
{	
	
	/**
	 * Assigned once in the constructor and handed out by getPanels in the order flow rate,
	 * distribution, miscellaneous.
	 */
	private SelectionEditorPanel.EditorPanel d_flowratePnl, d_distPnl, d_miscPnl;
	private CompPanel d_componentPanel;
	
	public OccSourcePanel(MerlinData md)
	{
		// The editor returned here is reused below: its component is cast to
		// MultiValEditor<IFunction1d> for OccSourceFlowrateConn, so the two casts must stay
		// consistent.
		IValEditor<IFunction1d> flowRate = (IValEditor<IFunction1d>)OccSourceObj.PROP_FLOW_RATE.newValueEditor(md, false).get();
		
		DistributionEditor<OccProfile> profilesDistEd = new DistributionEditor<OccProfile>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);

		DistributionEditor<Behavior> behaviorsDistEd = new DistributionEditor<Behavior>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);

		// A supplier so that each yes/no property gets its own combo box instance; sharing one box
		// would tie Enforce Flow Rate and Emit at Max. Velocity to the same selection.
		Supplier<guiComboBox<Boolean>> newYesNoBox = () -> guiUtil.newCombo(true, Intl.intl("Yes"), false, Intl.intl("No"));
		
		final guiComboBox<Boolean> cbEnforceFlowRate = newYesNoBox.get();		
		{
			// Widens the box by 5 pixels over its preferred width while keeping its preferred
			// height.
			Dimension d = cbEnforceFlowRate.getPreferredSize();
			cbEnforceFlowRate.setPreferredSize(new Dimension(d.width + 5, d.height));
		}
		
		final guiLabel enforceFlowrateLbl = new guiLabel(Intl.intl("Enforce Flow Rate:"));
		enforceFlowrateLbl.setToolTipText(Intl.intl("If true occupants will be created even if there is not enough free space"));
		
		// The summary lambda shows a null list as mixed and an empty list as random. When the
		// first entry is null it also shows random. Otherwise it shows the first point converted
		// from Geometry.LENGTH_UNIT to the display length unit, and appends "..." when there are
		// more entries. The last lambda refreshes the text when the unit system changes.
		PopupValEditor<List<Point3d>> spawnLocs = new PopupValEditor<>(PopupValEditor.Mode.HTML, List.class, Intl.intl("Occupant Locations"),
							() -> new Point3dListEditor(md.getUnitSystem().getLength(), Intl.intl("NOTE: If a row is empty, the occupant location " +
									"will be generated randomly within the occupant source region. Similarly, if there are more occupants generated than rows in the table, " +
									"the additional occupants will be given random locations. The Flow Rate determines the number of occupants.")),
							(list) ->
							{
								if(list == null)
								{
									// The angle brackets are escaped as HTML entities because the
									// editor runs in HTML mode.
									return Intl.intl("&lt;mixed&gt;");
								}
								
								if(list.isEmpty())
								{
									return Intl.intl("&lt;random&gt;");
								}
								
								Point3d first = list.get(0);
								
								String result = "";
								
								if(first == null)
								{
									result = Intl.intl("&lt;random&gt;");
								}
								else
								{
									//Display the first point as a representation
									Unit lunit = md.getUnitSystem().getLength();
									// Points are stored in Geometry.LENGTH_UNIT, so each
									// coordinate is converted before formatting to one decimal.
									DoubleUnaryOperator convert = (v) -> UnitDouble.convert(v, Geometry.LENGTH_UNIT, lunit);
									result = String.format("(%.1f, %.1f, %.1f) %s", convert.applyAsDouble(first.x),
											convert.applyAsDouble(first.y), convert.applyAsDouble(first.z), lunit);
								}
								
								// For example, two points whose first is (1.0, 2.0, 0.5) show that
								// triple, the unit, and then "...".
								if(list.size() > 1)
								{
									result += "...";
								}
								return result;
							}, (events) -> events.getEvents(MerlinData.class).containsChange(MerlinData.UNITSYSTEM_CHANGED));
		
		guiMultiStateCheckBox overrideInitOrient = new guiMultiStateCheckBox(Intl.intl("Initial Orient:"));
		overrideInitOrient.setToolTipText("<html>" + Intl.intl("The initial orientation of generated occupants (orientation is defined by the angle<br>" +
				"going counter-clockwise from the +X axis).<br>" +
				"If this box is unchecked, the initial orientation is determined by the occupants'<br>" +
				"properties or their profile."));

		// The class filter accepts every ICurve type except DisabledCurve, so the orientation
		// editor cannot pick a disabled curve.
		CompactDistributedValPnl initOrient = new CompactDistributedValPnl(Intl.intl("Initial Orientation"), 7, UnitDoubleVR.UNBOUNDED, (c) -> ICurve.class.isAssignableFrom(c) && !c.equals(DisabledCurve.class));
		guiUtil.link(overrideInitOrient, initOrient);

		d_componentPanel = new CompPanel(md);
		
		// Built with a raw type, unlike the other distribution editors.
		DistributionEditor<OccGroupTypeObj> groupTemplateDistEd = new DistributionEditor(md,
				Intl.intl("Movement Group Template"), md.occGroupTypes, OccGroupTypeObj.class, null);
		
		guiComboBox<Boolean> emitMaxVel = newYesNoBox.get();
        d_flowratePnl = new SelectionEditorPanel.EditorPanel();
    	d_distPnl = new SelectionEditorPanel.EditorPanel();
    	d_miscPnl = new SelectionEditorPanel.EditorPanel();
    	
    	
    	GridBagHelper gb = new GridBagHelper(d_flowratePnl);
    	gb.rowSpace = 1;
    	
    	gb.addRow(new Object[]{Intl.intl("Flow Rate:"),
    							flowRate});
    	
    	gb.addRow(new Object[]{enforceFlowrateLbl,
    							cbEnforceFlowRate});
    	
    	// Uses add rather than addRow so that the label and the popup editor added on the next
    	// line share one row, which nextRow then closes.
    	gb.add(new Object[]{guiUtil.lbl(Intl.intl("Occupant Locations:"), Intl.intl("The locations of occupants generated by the source."))});

        spawnLocs.add(gb);
    	
    	gb.nextRow();
    	
    	gb = new GridBagHelper(d_distPnl);
    	gb.rowSpace = 1;
    	
    	gb.addRow(new Object[]{Intl.intl("Profile:"),
    							profilesDistEd});
    	gb.addRow(new Object[]{Intl.intl("Behavior:"),
    							behaviorsDistEd});
    	
    	gb.addRow(new Object[]{new guiLabel(Intl.intl("Component:")),
    							d_componentPanel});
    	
    	gb = new GridBagHelper(d_miscPnl);
    	gb.rowSpace = 1;
    	gb.addRow(new Object[]{Intl.intl("Movement Group Template:"),
    							groupTemplateDistEd});		
    	
    	gb.addRow(new Object[]{guiUtil.lbl(Intl.intl("Emit at Max. Velocity:"),
    			"<html>" + Intl.intl("Whether occupants should be travelling at their maximum speed in the direction<br>" +
    					"of their initial orientation when added to the simulation.")),
    							emitMaxVel});
    	
    	gb.addRow(new Object[]{overrideInitOrient,
    			initOrient});
    	
    	//	---connections---
    	
    	d_flowratePnl.addConnection(new OccSourceFlowrateConn((MultiValEditor<IFunction1d>)flowRate.getComponent()));
    	d_flowratePnl.addConnection(new BoolUrnConn(new CompElementActions.DefProp<>(OccSourceObj.PROP_ENFORCE_FLOWRATE),
    			cbEnforceFlowRate, Intl.intl("Set Enforce Flow Rate")));
    	
    	d_flowratePnl.addConnection(new SelectionEditorPanel.ValEditorConn<List<Point3d>, javax.swing.JComponent>(new CompElementActions.DefProp(OccSourceObj.PROP_SPAWN_LOCS), spawnLocs));
    	
    	d_distPnl.addConnection(new SelectionEditorPanel.DistributionConn(new CompElementActions.DefProp(OccSourceObj.PROP_PROFILE_DIST),
    			profilesDistEd, Intl.intl("Set Occupant Source Profile Distribution")));
    	
    	d_distPnl.addConnection(new SelectionEditorPanel.DistributionConn(new CompElementActions.DefProp(OccSourceObj.PROP_BEHAVIOR_DIST),
    			behaviorsDistEd, Intl.intl("Set Occupant Source Behavior Distribution")));
    	
    	d_distPnl.addConnection(new OccSourceCompConn(new CompElementActions.DefProp(OccSourceObj.PROP_COMPONENT),
    			d_componentPanel));
    	
    	// Supplies the data's NO_GROUP_TYPE entry as an extra choice alongside the entries of
    	// md.occGroupTypes.
    	groupTemplateDistEd.setExtraObjs((data) -> Collections.singleton(data.occGroupTypes.NO_GROUP_TYPE));
    	d_miscPnl.addConnection(new SelectionEditorPanel.DistributionConn(new CompElementActions.DefProp(OccSourceObj.PROP_GROUP_TEMPLATE_DIST),
    			groupTemplateDistEd, Intl.intl("Set Occupant Source Movement Group Template Distribution")));
    	
    	d_miscPnl.addConnection(new BoolUrnConn(new CompElementActions.DefProp(OccSourceObj.PROP_EMIT_AT_MAX_VEL),
    			emitMaxVel, Intl.intl("Set Emit at Max. Velocity")));
    	
    	// The checkbox edits whether the source overrides the profile's initial orientation, while
    	// the curve connection on the next line edits the orientation value itself.
    	d_miscPnl.addConnection(new SelectionEditorPanel.BoolPropConnection(new OverrideProfileProp(OccProfile.PROP_INIT_ORIENT),
    			overrideInitOrient));
		
    	d_miscPnl.addConnection(new SelectionEditorPanel.CurveConn(OccProfile.PROP_INIT_ORIENT, initOrient));
	}
	
	/**
	 * Boolean property that wraps an OccSourceObj.ProfileOverride for one profile property, and
	 * extends undo so that both the override flag and the overridden value can be restored.
	 */
	private static class OverrideProfileProp extends CompElementActions.DefProp<ICompElement, Boolean>
	{
		/**
		 * Kept separately because the superclass only receives the ProfileOverride wrapper, while
		 * saveState needs the original profile property.
		 */
		private final IPropertySet.Prop<?> d_profileProp;
		
		public <T> OverrideProfileProp(IPropertySet.Prop<T> profileProp) 
		{
			super(new OccSourceObj.ProfileOverride<T>(profileProp));
			
			d_profileProp = profileProp;
		}

		@Override
		protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs,
				Boolean newVal) 
		{
			// The base state is saved first; the extra entries below cover the overridden profile
			// property and the override property itself, for the elements that
			// flattenToLocallyDefined yields.
			super.saveState(md, prop, objs, newVal);
			
			// also record undo entries for the overridden profile prop
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			
			Undo.insertUndoEntry_propRestore(md, modObjs, d_profileProp);
			Undo.insertUndoEntry_propRestore(md, modObjs, prop);
		}		
	}
	
	public List<SelectionEditorPanel.EditorPanel> getPanels()
	{
		// The order of the returned list matches the order of the three fields; Arrays.asList
		// gives a fixed-size list.
		return Arrays.asList(d_flowratePnl, d_distPnl, d_miscPnl);
	}
	
	/**
	 * Panel holding a chooser for selecting the occupant source component.
	 * */
	private static class CompPanel extends guiPanel
	{
		private static final long serialVersionUID = -5264040439448268249L;
		private final DiscreteChooser<IEgressComp> componentChooser;
		
		public CompPanel(MerlinData md)
		{
			// The chooser offers EgressDoor components plus any component accepted by
			// occsAllowedFilter.
			Predicate<IEgressComp> filter = new TypeFilter(EgressDoor.class);
			filter = Predicates.or(filter, OccSourceObj.occsAllowedFilter());			
			componentChooser = new DiscreteChooser<IEgressComp>(md, Intl.intl("Select Component"), IEgressComp.class, filter);
			
			GridBagHelper gb = new GridBagHelper(this);
			
			gb.addRow(new Object[]{componentChooser});
		}
		
		/**
		 * Returns whatever the chooser currently holds, which setProp then writes to the
		 * selection.
		 */
		public IEgressComp getComponentValue() 
		{
			return componentChooser.getObj();
		}
		
		public void setValue(Property<IEgressComp> property) 
		{
			componentChooser.setObj(property);
		}
	}
	
	/**
	 * Connects the component chooser to the source's component property; the chooser is enabled
	 * only when no selected source is a region.
	 */
	private static class OccSourceCompConn extends SelectionEditorPanel.ASinglePropConnection<CompPanel>
	{
		public OccSourceCompConn(Object prop, CompPanel control) 
		{
			super(prop, control);
			
			// A commit in the chooser triggers onControlChanged, which leads to setProp writing
			// the chosen component.
			Runnable action = () -> onControlChanged();
			control.componentChooser.addCommitAction(action);
		}

		@Override
		public void setProp(Object prop,
				Collection<? extends ICompElement> objs, CompPanel comp) 
		{
			IEgressComp val = comp.getComponentValue();
			
			// Writes the same component to every selected element under one undo label.
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occupant Source Component"),((CompElementActions.IObjectProp)prop), objs, val);			
		}

		@Override
		public void initFromProp(Object prop,
				Collection<? extends ICompElement> objs, CompPanel comp) 
		{
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);			
			
			Property<IEgressComp> property;
			
			// A selection whose elements disagree yields NON_UNIFORM and is shown as a non-uniform
			// property; any other value is cast directly to IEgressComp.
			if(Objects.equals(val, ICompElement.NON_UNIFORM))
			{
				property = Property.nonUniform();
			}
			else
			{			
				IEgressComp component = (IEgressComp)val;
				
				property = Property.of(component);
			}
			
			boolean enable = true;
			//disable the component panel if any of the objects is an occupant source region
			
			for(ICompElement obj : objs)
			{
				if(obj instanceof OccSourceObj)
				{
					if(((OccSourceObj)obj).getType().equals(OccSourceObj.OccSourceType.REGION))
					{
						enable = false;
						break;
					}
				}
			}
			
			// The value is set before the modified flag is cleared, so loading from the selection
			// leaves the panel marked unmodified.
			comp.setValue(property);
			comp.setEnabled(enable);
			comp.setModified(false);
		}
	}
	
	/**
	 * Connection between a multi-value editor and occupant source flowrate property.
	 */
	private static class OccSourceFlowrateConn extends SelectionEditorPanel.ASinglePropConnection<MultiValEditor<IFunction1d>>
	{
		/**
		 * The property is fixed to PROP_FLOW_RATE here instead of being passed in, and every value
		 * change in the editor triggers onControlChanged.
		 */
		public OccSourceFlowrateConn(MultiValEditor<IFunction1d> comp) 
		{
			super(new CompElementActions.DefProp(OccSourceObj.PROP_FLOW_RATE), comp);
			
			comp.addValueListener(e -> onControlChanged());
		}

		@Override
		public void setProp(Object prop,
				Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> comp) 
		{
			IFunction1d sourceFlowrate = comp.getValue();
			
			// A null value, such as the blank shown for a mixed selection, is never written, so it
			// cannot overwrite the sources' existing flow rates.
			if(sourceFlowrate == null)
			{
				return;
			}
			
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occ Source Flowrate"),((CompElementActions.IObjectProp)prop), objs, sourceFlowrate);
		}

		@Override
		public void initFromProp(Object prop,
				Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> comp) 
		{
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			
			// A value that is neither a function nor NON_UNIFORM or NOT_SUPPORTED leaves the
			// editor's current value unchanged.
			if(val instanceof IFunction1d)
			{
				comp.setValue((IFunction1d)val);
			}
			else if(val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
			{
				comp.setValue(null);
			}
			comp.setModified(false);
		}
	}
	
	/**
	 * Edits a Boolean property that is stored as an IUrn<Boolean>, using a yes/no combo box and a
	 * caller-supplied undo label.
	 */
	private static class BoolUrnConn extends SelectionEditorPanel.ASinglePropConnection<guiComboBox<Boolean>>
	{
		private final String undoStr;
		
		public BoolUrnConn(Object prop, guiComboBox<Boolean> control,
						String undoStr) 
		{
			super(prop, control);
			this.undoStr = undoStr;
			
			control.addActionListener((e) -> onControlChanged());
		}

		@Override
		public void setProp(Object prop,
				Collection<? extends ICompElement> objs, guiComboBox<Boolean> comp) 
		{
			Boolean val = (Boolean)comp.getSelectedItem();
			
			// The chosen Boolean is wrapped in a new Urn; a cleared selection wraps null.
			IUrn<Boolean> urn = new Urn<Boolean>(val);
			
			SelectionEditorPanel.setPropRecursive(undoStr,((CompElementActions.IObjectProp)prop), objs, urn);
		}

		@Override
		@SuppressWarnings("unchecked") //As long as our data is formatted correctly, this should be fine
		public void initFromProp(Object prop,
				Collection<? extends ICompElement> objs, guiComboBox<Boolean> comp) 
		{
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			
			
			// Mixed or unsupported values clear the combo selection instead of showing yes or no.
			if(val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
			{
				comp.setSelectedItem(null);
			}
			else if(val instanceof IUrn<?>)
			{
				// The combo can show only one Boolean, so one value is drawn from the urn using a
				// new Random.
				Boolean value = ((IUrn<Boolean>)val).getValue(new Random());
				comp.setSelectedItem(value);
			}			
			comp.setModified(false);
		}
	}
	
}
