package merlin.mv.gui;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.NewElevatorDlg;
import merlin.gui.PriorityChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.VariantButton;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

@SuppressWarnings( "serial" )
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
	private final SetChooser<OccProfile> d_profileChooser;
	
	
	private static class PropBuilder
	{
		private final List<EditorPanel> activePanels;
		private GridBagHelper propgb;
		
		public PropBuilder(List<EditorPanel> activePanels)
		{
			this.activePanels = activePanels;
			propgb = newHelper(new EditorPanel());
		}
		
		public EditorPanel getPanel()
		{
			return (EditorPanel)propgb.getPanel();
		}
		
		public void addConnection(IPropConnection conn)
		{
			getPanel().addConnection(conn);
		}
		
		public GridBagHelper prepareNewRowGroup(int rowsToAdd)
		{
			// Each editor panel holds at most three rows. When the requested group would go past
			// row three, the current panel is closed off and a new one is started, so a group is
			// never split across panels. A group of more than three rows still goes into a single
			// panel.
			if( propgb.getCurrentRow()+rowsToAdd > 3 )
			{
				activePanels.add((EditorPanel)propgb.getPanel());
				propgb = newHelper(new EditorPanel());
			}
			
			return propgb;
		}
		
		public void finalizePropPnl()
		{
			// A panel with no rows is never added, so an empty builder contributes nothing.
			if( propgb.getCurrentRow() > 0 )
				activePanels.add((EditorPanel)propgb.getPanel());
		}
	}
	
	private void addComponentRestrictionsProfileFilter(MerlinData md, MerlinSelectionModel sel, PropBuilder builder, Set<Object> props)
	{
		if( !OccProfile.CompRestrictions.allAcceptableTypes(sel) )
			return;
		
		builder.addConnection(new ProfileFilterConn(new CompElementActions.DefProp<>(OccProfile.PROP_RESTRICTED_COMPONENTS), d_profileChooser, md));
		
		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.add(
				new Object[] { Intl.intl("Accepted Profiles:"), d_profileChooser }
				);
	}
	
	
	private static class SceneGeomPnl extends EditorPanel
	{
		private static final long serialVersionUID = 7501610581410197415L;

		public SceneGeomPnl()
		{
			guiTextField objType = new guiTextField();
			addConnection(new TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));
			objType.setEnabled(false);
			
			guiComboBox<ImportType> importTypes = guiUtil.newCombo(
					(ImportType type) -> {
						if( type == null )
							return new Pair<String,String>("", null);
						return new Pair<String,String>(type.name, type.desc);
					},
					Stream.of(ImportType.values())
						.sorted((t1, t2) ->
						{
							// Sort order puts IGNORED first, then the rest by name,
							// case-insensitively.
							if( t1 == t2 )
								return 0;
							if( t1 == ImportType.IGNORED )
								return -1;
							if( t2 == ImportType.IGNORED )
								return 1;
							return t1.name.compareToIgnoreCase(t2.name); 
						})
						.collect(Collectors.toList())
					);
			
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE), importTypes));
			
			@SuppressWarnings("unchecked")
			VariantButton<Boolean> resultsVisBtn = new VariantButton<Boolean>(Intl.intl("Results Visibility"),
					new DiscreteVarEditor<Boolean>(Boolean.valueOf(true), Intl.intl("Visible"), Boolean.valueOf(false), Intl.intl("Hidden")));
			
			addConnection(new VariantProp<Boolean>(new CompElementActions.DefProp<>(ImportedGeom.PROP_RESULTS_VISIBILITY), resultsVisBtn));

			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			guiLabel typelbl = new guiLabel(Intl.intl("Object Type:"));
			typelbl.setToolTipText(Intl.intl("The object type as specified in the imported file."));
			guiLabel itypelbl = new guiLabel(Intl.intl("Import Type:"));
			// The tooltip is wrapped in html so the line break inside it is rendered.
			itypelbl.setToolTipText("<html>"+Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."));
			gb.addRow(new Object[] { typelbl, objType, 1.0, 0 });
			gb.addRow(new Object[] { itypelbl, importTypes, 1.0, 0 });
			gb.addRow(new Object[] { guiUtil.lbl(Intl.intl("Results Visibility:"), Intl.intl("Controls the visibility of the geometry over time when viewed in Results.")), resultsVisBtn, 1.0, 0 });
		}
	}
	
	
	private static class ProfileFilterConn extends ASinglePropConnection<SetChooser<OccProfile>>
	{
		private MerlinData md;
		
		public ProfileFilterConn(Object prop, SetChooser<OccProfile> control, MerlinData md)
		{
			super(prop, control);
			this.md = md;
			control.addObserver((o, arg) -> commit());
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
		{
			Set<OccProfile> selectedProfiles = comp.getObjs();
			Set<OccProfile> unSelectedProfiles = comp.getUnselectedObjs();

			Undo.begin(Intl.intl("Edit Restricted Profiles"));
			// One undo entry restores this property on every profile, not only the changed ones.
			// That lets a single undo reverse both the accept and the reject passes below.
			Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class), OccProfile.PROP_RESTRICTED_COMPONENTS);
			
			for(OccProfile prof : selectedProfiles)
			{
				// The restrictions are cloned before being edited and then set back, so the stored
				// instance is replaced rather than changed in place.
				OccProfile.CompRestrictions restrictedComps = ((OccProfile.CompRestrictions)prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS)).clone();
				// Only objects of an acceptable type are added to a selected profile's
				// restrictions. Other objects in the selection are left out.
				for(ICompElement obj : objs)
					if( OccProfile.CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.accept(obj);
				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			for(OccProfile prof : unSelectedProfiles)
			{
				OccProfile.CompRestrictions restrictedComps = ((OccProfile.CompRestrictions)prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS)).clone();
				// Deselected profiles reject every acceptable object in the selection.
				for(ICompElement obj : objs)
					if( OccProfile.CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.reject(obj);
				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			Undo.end(md);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
		{
			Set<OccProfile> selectedProfs = new LinkedHashSet<>();
			boolean firstObj = true;
			for(ICompElement obj : objs )
			{
				for(OccProfile prof : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class))
				{
					OccProfile.CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
					// The first object alone decides which profiles start out selected. Later
					// objects can only prove the selection non-uniform.
					if( firstObj && restrictedComps.isAccepted(obj) )
						selectedProfs.add(prof);
					
					// Once the first object has seeded the set, every later object must agree on
					// each profile: the profile is either accepted by all objects or by none. Any
					// disagreement makes the chooser show a mixed (null) state and stops the scan.
					if( !firstObj && ((restrictedComps.isAccepted(obj) && !selectedProfs.contains(prof)) || (!restrictedComps.isAccepted(obj) && selectedProfs.contains(prof))) )
					{
						comp.setObjs(null);
						return;
					}
				}
				
				firstObj = false;
			}
			
			comp.setObjs(selectedProfs);
		}
	}

	/**
	 * Elevators inside composites are gathered too. Identity-based insertion order drops
	 * duplicates that reach the set by more than one path.
	 */
	private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs)
	{
		Set<Elevator> elevators = new LinkedIdentityHashSet<>();
		for(ICompElement obj : objs)
		{
			if( obj instanceof Elevator )
				elevators.add((Elevator)obj);
			else if( obj instanceof Composite )
				elevators.addAll(((Composite)obj).getDeepMembers(Elevator.class));
		}
		
		return elevators;
	}
	
	@SuppressWarnings("unchecked")
	private static class ElevatorFloorConn extends ComboPropConn<Floor>
	{
		private final boolean isDischargeConn;
		private Component[] sameWidthComps;

		public ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement,Floor> prop, guiComboBox<Floor> control, boolean isDischargeConn, Component... sameWidthComps)
		{
			super(prop, control);
			this.isDischargeConn = isDischargeConn;
			this.sameWidthComps = sameWidthComps;
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
		{
			// The floors offered are the intersection of what every selected elevator can serve.
			// If the selection has no elevators, this stays null.
			Set<Floor> allServableFloors = null;
			for(Elevator elevator : getElevators(objs))
			{
				Collection<Floor> serveFloors = elevator.getServableFloors();
				if( allServableFloors == null )
					allServableFloors = new IdentityHashSet<>(serveFloors);
				else
					allServableFloors.retainAll(serveFloors);
			}
			
			final Set<Floor> availFloors = allServableFloors;
			
			// Listeners are stripped while the filter is applied, so the filter change does not
			// fire a commit. They are restored afterwards.
			IListenerStripper ls = guiUtil.stripListeners(comp);
			((MerlinComboBox<Floor>)comp).setFilter(o -> availFloors.contains(o));
			ls.restore();
			
			// The listed components are widened to the combo box's new preferred width, which
			// keeps the columns aligned after the filtering.
			int cbWdith = comp.getPreferredSize().width;
			for(Component c : sameWidthComps)
			{
				Dimension d = c.getPreferredSize();
				c.setPreferredSize(new Dimension(cbWdith, d.height));
			}

			super.initFromProp(prop, objs, comp);
		}
		
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
		{
			// Nothing is selected, for example because of a mixed value, so there is nothing to
			// write.
			if( comp.getSelectedIndex() < 0 )
				return;
			
			if( !isDischargeConn )
			{
				super.setProp(prop, objs, comp);
				return;
			}
			
			MerlinData md = MerlinApp.getApp().getData();
			
			// Only locally defined timing models that are the legacy distance kind are candidates
			// for the upgrade prompt.
			List<ICompElement> newTimingModelObjs = CompElementActions.flattenToLocallyDefined(Elevator.PROP_TIMING_MODEL, objs).stream()
				.filter(c -> c.getProperty(Elevator.PROP_TIMING_MODEL) instanceof IElevatorTimingModel.DistModel).collect(Collectors.toList());
			IElevatorTimingModel newTimingModel = null;
			
			if( !newTimingModelObjs.isEmpty() )
			{
				try
				{
					int option = JOptionPane.showConfirmDialog(
							MerlinApp.getApp().getActiveFrame(), 
							"<html>"+String.format(Intl.intl("%d selected elevators use a legacy timing model that might report incorrect<br>"+
									"floor pickup/discharge times if the discharge floor is changed. Would you like<br>to update the timing models to "+
									"work with any discharge floor?"), newTimingModelObjs.size()),
							Intl.intl("Update Floor Timing Model?"), 
							JOptionPane.YES_NO_CANCEL_OPTION );

					if( option == JOptionPane.YES_OPTION )
					{
						guiDialog timingDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Elevator Timing"), 9);
						NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
						timingDlg.getDialogPane().add(timingPnl);
						timingPnl.load(CreateElevator.getLastTimingModel());
						// Closing the timing dialog without confirming cancels the whole edit,
						// just like choosing Cancel at the prompt.
						if( timingDlg.doModal() != 1 )
							throw new CancellationException();
						newTimingModel = timingPnl.save();
					}
					else if( option != JOptionPane.NO_OPTION )
						throw new CancellationException();
				}
				catch(CancellationException e)
				{
					// On cancel the control is reloaded from the stored value, so the combo stops
					// showing the floor that was rejected.
					initFromProp(prop, objs, comp);
					return;
				}
			}
			
			// The floor change and any timing model change share one undo step.
			Undo.begin( Intl.intl("Set Discharge Floor") );
			((CompElementActions.IObjectProp<ICompElement,Floor>)prop).set( md, objs, (Floor)comp.getSelectedItem() );
			if( newTimingModel != null )
				new CompElementActions.DefProp<>(Elevator.PROP_TIMING_MODEL).set(md, newTimingModelObjs, newTimingModel);
			initFromProp(prop, objs, comp);
			Undo.end(md);
		}
	}
	
	private static class ElevatorPriorityTypeConn extends ASinglePropConnection<PriorityChooser<Floor>>
	{
		public ElevatorPriorityTypeConn(Object prop, PriorityChooser<Floor> control)
		{
			super(prop, control);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
		{
			// Editing only refreshes whether the chooser applies. It is applicable only when the
			// selection's elevator type is EVAC, and no property is written.
			Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
			comp.setApplicable( type.equals(ElevatorType.EVAC));
		}

		@Override
		@SuppressWarnings("unchecked")
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
		{
			Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
			comp.setApplicable( type.equals(ElevatorType.EVAC));
		}
	}
	
	@SuppressWarnings("unchecked")
	private static class ElevatorPriorityConn extends ASinglePropConnection<PriorityChooser<Floor>>
	{
		public ElevatorPriorityConn(Object prop, PriorityChooser<Floor> chooser)
		{
			super(prop, chooser);
			getControl().getComm().addObserver(new Observer() { public void update(Observable o, Object arg) { onControlChanged(); } });
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
		{
			Object availFloorsObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
			// If servable floors differ across the selection or are unset, an empty set is used,
			// so no floor passes the filter.
			Set<Floor> availFloors = availFloorsObj instanceof Set ? (Set<Floor>)availFloorsObj : Collections.<Floor>emptySet();
			comp.setFilter(o -> {
				Floor f = o;
				return availFloors.contains(f);
			});
			
			Object priority = Composite.getProperty(prop, objs);
			
			Object type = Composite.getProperty(Elevator.PROP_TYPE, objs);
			// With mixed elevator types, no priority is shown even if the priorities themselves
			// match.
			if( type.equals(ICompElement.NON_UNIFORM) )
				comp.setPriority(null);
			else
				comp.setPriority(priority instanceof List ? (List<Floor>)priority : null);
			// Cleared after loading, so a value that was just loaded does not count as a user
			// edit.
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
		{
			List<Floor> floorPriority = comp.getPriority();
			// A null priority means there is nothing to commit.
			if( floorPriority == null )
				return;
			
			int defaultIndex = 0;
			for(int m=0; m<floorPriority.size()-1; m++)
			{
				Floor f1 = floorPriority.get(m), f2 = floorPriority.get(m+1);
				if( f1.getWorkingZ().compareTo(f2.getWorkingZ()) < 0 )
					defaultIndex = m+1;
			}
			
			// Walking down the list, defaultIndex ends one past the last spot where a floor is
			// lower than the next one. The list is then cut back to the prefix before that index.
			// Example: with working heights [3, 1, 2, 0], the only rise is at index 1 to 2, so
			// defaultIndex is 2 and the stored list is [3, 1]. When no rise is found, an empty
			// list is stored.
			if( defaultIndex == 0 )
				floorPriority = Collections.<Floor>emptyList();
			else if( defaultIndex < floorPriority.size()-1 )
				floorPriority = floorPriority.subList(0, defaultIndex);
			
			setProp(prop, objs, floorPriority);
			// Reloads the control, so it shows the list as it was trimmed and stored.
			initFromProp(prop, objs, comp);
		}

		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			List<Floor> floorPriority = (List<Floor>)val;
			MerlinData md = MerlinApp.getApp().getData();
			Undo.begin( Intl.intl("Edit Floor Priority") );
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			Composite.setProperty(prop, floorPriority, objs);
			Undo.end(md);
		}
	}

	@SuppressWarnings("unused")
	private static class OnewayComboBox extends guiComboBox<EgressDoorDir>
	{
		private static final long serialVersionUID = 7458733946367811681L;

		public OnewayComboBox()
		{
			super(new EgressDoorDir[] { EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH });
			setRenderer(new DefaultListCellRenderer()
			{
				private static final long serialVersionUID = -3213510783145668673L;

				public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					String name = "";
					
					if( value != null )
					{
						switch( (EgressDoorDir)value )
						{
							case EAST:
								name = Intl.intl("+X");
								break;
							case WEST:		
								name = Intl.intl("-X");
								break;
							case NORTH:		
								name = Intl.intl("+Y");
								break;
							case SOUTH:		
								name = Intl.intl("-Y");
								break;
							default:
								name = Intl.intl("<disabled>");
								break;
						}
					}
					
					setText( name );
					return c;
				}
			});
		}
	}
	
	private static class OnewayProp extends CompElementActions.DefProp<ICompElement,EgressDoorDir>
	{
		public OnewayProp()
		{
			super(IEgressConnector.TRAVEL_DIR);
		}

		@Override
		public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir dir)
		{
			super.set(md, objs, dir);
			// Making a connector two-way resets the speed modifier to the default on every
			// moving-walkway corridor in the selection. This happens in the same undoable step as
			// the direction change.
			if( dir == EgressDoorDir.ALL )
			{
				Collection<EgressCorridor> corridors = MerlinUtil.flatten(objs, EgressCorridor.class);
				List<EgressCorridor> escalators = new ArrayList<EgressCorridor>();
				for(EgressCorridor corridor : corridors)
				{
					SpeedModifier mod = corridor.getSpeedModifier();
					if( mod.isMovingWalkway() )
						escalators.add(corridor);
				}
				
				if( !escalators.isEmpty() )
				{
					final SpeedModifier newMod = SpeedModifier.DEFAULT;
					Undo.insertUndoEntry_propRestore(md, escalators, IEgressOccupiable.SPEED_MODIFIER);
					Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, newMod, escalators);
				}
			}
		}
	}
}
