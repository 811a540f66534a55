package merlin.mv.gui;

import static merlin.Intl.intl;
import static merlin.actions.CompElementActions.flattenToLocallyDefined;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.DoorInfo;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.TagsField;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps>
                                  implements IEventObserver
{
	//*************************************************************************
	//*************************************************************************

	public static interface IPropConnection extends IEventObserver
	{
		public void bind( Collection<ICompElement> objs );

		public void release();

		public void commit();
	}

	//*************************************************************************
	//*************************************************************************

	private static class DToUDProp<ObjT> implements IObjectProp<ObjT, UnitDouble>
	{
		private final Unit d_storageUnit;
		private final IObjectProp<ObjT, Double> d_dProp;

		public DToUDProp( Unit storageUnit, IObjectProp<ObjT, Double> prop )
		{
			d_storageUnit = storageUnit;
			d_dProp = prop;
		}

		@Override
		public Object get( MerlinData md, Collection<? extends ObjT> objs )
		{
			// Values that are not Double pass through unchanged, for example a marker the wrapped
			// property returns in place of a single Double.
			Object v = d_dProp.get( md, objs );
			return (v instanceof Double)
				? new UnitDouble( (Double)v, d_storageUnit )
				: v;
		}

		@Override
		public void set( MerlinData md, Collection<? extends ObjT> objs, UnitDouble newValue )
		{
			// The edited value is converted into the storage unit before it is stored. For
			// example, a width of 900 mm is stored as 0.9 with METER.
			d_dProp.set( md, objs, newValue.getValue( d_storageUnit ) );
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class PropBuilder
	{
		private final List<EditorPanel> activePanels;
		private GridBagHelper propgb;

		public PropBuilder( List<EditorPanel> activePanels )
		{
			this.activePanels = activePanels;
			this.propgb = newHelper( new EditorPanel() );
		}

		public EditorPanel getPanel()
		{
			return (EditorPanel)propgb.getPanel();
		}

		public void addConnection( IPropConnection conn )
		{
			getPanel().addConnection( conn );
		}

		public GridBagHelper prepareNewRowGroup( int rowsToAdd )
		{
			// Each EditorPanel holds at most 3 rows. A group that would push past that starts a
			// new panel, so a group's rows are never split across panels. For example, at row 2,
			// adding 2 rows gives 4, which is more than 3, so a new panel is started.
			if ( propgb.getCurrentRow() + rowsToAdd > 3 )
			{
				// The full panel is committed to activePanels before it is replaced. The new panel
				// is added later, either by the next overflow or by finalizePropPnl.
				activePanels.add( (EditorPanel)propgb.getPanel() );
				propgb = newHelper( new EditorPanel() );
			}

			return propgb;
		}

		/**
		 * This must be called once all groups have been added, or the last panel is lost. An empty
		 * panel (row 0) is dropped rather than shown.
		 */
		public void finalizePropPnl()
		{
			if ( propgb.getCurrentRow() > 0 )
				activePanels.add( (EditorPanel)propgb.getPanel() );
		}
	}

	//*************************************************************************
	//*************************************************************************

	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection(
			IObjectProp<ICompElement, UnitDouble> define,
			guiUnitDoubleField control )
		{
			super( define, (guiValueField)control, UnitDouble.class );
		}
	}

	public static class IntPropConn extends NumberPropConn<Integer>
	{
		public IntPropConn( IObjectProp<ICompElement, Integer> prop, guiIntField ctrl )
		{
			super( prop, (guiValueField)ctrl, Integer.class );
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class DoorSect1 extends EditorPanel
	{
		private static final long serialVersionUID = -7130843676944061083L;

		public DoorSect1()
		{
			guiUnitDoubleField fldWid = new MerlinUDF( 6 );
			IPropConnection connWid = new UDPropConnection(
				new DToUDProp<>( SI.METER, new DoorWidthProp( EgressDoor.WIDTH ) ),
				fldWid );
			addConnection( connWid );

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper( p );
			gb.rowSpace = 2;
			gb.addRow( new Object[] { intl( "Width:" ), fldWid, 0, 1.0 } );
			addFlowrate( this, gb );
			addConnectorState( this, gb );

			setLayout( new BorderLayout() );
			add( p, BorderLayout.CENTER );
		}
	}

	private static class DoorSect2 extends EditorPanel
	{
		private static final long serialVersionUID = -4387473523708437562L;

		public DoorSect2()
		{
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl( intl( "Wait Time" ), 1 );
			addConnection( new CurveConn<>( EgressDoor.WAIT_TIME, delayPnl ) );

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper( p );
			gb.rowSpace = 2;
			gb.addRow( new Object[] { intl( "Wait Time:" ), delayPnl } );

			setLayout( new BorderLayout() );
			add( p, BorderLayout.CENTER );
		}
	}

	static private class DoorWidthProp extends DefProp<ICompElement, Double>
	{
		public DoorWidthProp( Object prop )
		{
			super( prop );
		}

		@Override
		protected void saveState(
			MerlinData md,
			Object prop,
			Collection<? extends ICompElement> objs,
			Double dummyValue )
		{
			// Only objects that define the property locally are snapshotted, and only those that
			// are IRestorable. The new value is not used here.
			List<ICompElement> modObjs = flattenToLocallyDefined( prop, objs );
			Undo.insertUndoEntry_restore( md, theUtil.filter( modObjs, IRestorable.class ) );
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class FloorSect extends EditorPanel
	{
		private static final long serialVersionUID = 5269600870831455532L;

		public FloorSect()
		{
			MerlinUDF workingZFld = new MerlinUDF( 0 );
			MerlinUDF zminFld = new MerlinUDF( 0 );
			// This shows the CURR_FLOOR sentinel as a named value rather than a number. NEXT_FLOOR
			// is handled the same way below.
			zminFld.aliasValue( Floor.CURR_FLOOR, new String[] { intl( "CURR_FLOOR" ), "" } );
			MerlinUDF zmaxFld = new MerlinUDF( 0 );
			zmaxFld.aliasValue( Floor.NEXT_FLOOR, new String[] { intl( "NEXT_FLOOR" ), "" } );

			addConnection( new UDPropConnection(
				new DefProp<ICompElement, UnitDouble>( Floor.WORKING_Z ),
				workingZFld ) );
			addConnection( new UDPropConnection(
				new DefProp<ICompElement, UnitDouble>( Floor.ZMIN_FILTER ),
				zminFld ) );
			addConnection( new UDPropConnection(
				new DefProp<ICompElement, UnitDouble>( Floor.ZMAX_FILTER ),
				zmaxFld ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 3;
			gb.addRow( new Object[] { intl( "Working Z:" ), workingZFld, 1.0, 0 } );
			gb.addRow( new Object[] {  intl( "Z Min Filter:" ), zminFld, 1.0, 0 } );
			gb.addRow( new Object[] {  intl( "Z Max Filter:" ), zmaxFld, 1.0, 0 } );
		}
	}

	private static class GenerateModelSect extends EditorPanel
	{
		private static final long serialVersionUID = -4666497424727293639L;

		public GenerateModelSect( boolean global )
		{
			JButton btn;

			if ( global )
				btn = new JButton( GenerateModelFromBIM.UI_HOOK_GLOBAL );
			else
				btn = new JButton( GenerateModelFromBIM.UI_HOOK_CONTEXT );

			GridBagHelper gb = new GridBagHelper( this );
			gb.addRow( new Object[] { btn, 1.0, 0 } );
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class OccCountSect extends EditorPanel
	{
		private static final long serialVersionUID = 554407319421097453L;
		private final guiIntField occCountFld;
		private final MerlinData d_md;

		public OccCountSect( MerlinData md )
		{
			d_md = md;
			occCountFld = new guiIntField( 0 );
			occCountFld.setEditable( false );

			addConnection( new IntPropConn( new IObjectProp<ICompElement, Integer>()
			{
				// The count field is read-only, so set does nothing.
				@Override
				public void set(
					MerlinData md,
					Collection<? extends ICompElement> objs,
					Integer newVal )
				{
				}

				@Override
				public Object get(
					MerlinData md,
					Collection<? extends ICompElement> objs )
				{
					return numEgressAgents( objs );
				}
			}, occCountFld ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 3;
			gb.addRow( new Object[] { intl( "Occupant Count: " ) } );
			gb.addRow( new Object[] { occCountFld, 1.0 } );
		}

		/**
		 * Counts occupants recursively. Each agent counts as 1, an occupant source counts as its
		 * maximum number of occupants over the run, and composites add up their members. Any other
		 * element type counts as 0, and an empty selection gives 0.
		 */
		public int numEgressAgents( Collection<? extends ICompElement> iCompElements )
		{
			int result = 0;

			for ( ICompElement iCompElement : iCompElements )
			{
				if ( iCompElement instanceof EgressAgent )
				{
					result++;
				}
				else if ( iCompElement instanceof OccSourceObj )
				{
					result += countOccupants( d_md, (OccSourceObj)iCompElement );
				}
				else if ( iCompElement instanceof Composite )
				{
					result += numEgressAgents( ((Composite)iCompElement).getMembers() );
				}
			}

			return result;
		}
	}

	/**
	 * This is the largest number of occupants the source's flow-rate function can produce, given
	 * the source's seed, up to the simulation's runTimeMax.
	 */
	private static int countOccupants( MerlinData md, OccSourceObj source )
	{
		Function1dProp fprop = OccSourceObj.PROP_FLOW_RATE;
		IFunction1d fr = source.get( fprop );
		return fr.getMaxNumOccs( source.getSeed(), md.simParams.runTimeMax );
	}

	//*************************************************************************
	//*************************************************************************

	private static class CountSect<T> extends EditorPanel
	{
		private static final long serialVersionUID = 554407319421097453L;
		private final guiIntField occCountFld;
		private final Class<T> d_type;

		public CountSect( MerlinData md, String label, Class<T> okType )
		{
			d_type = okType;

			occCountFld = new guiIntField( 0 );
			occCountFld.setEditable( false );

			addConnection( new IntPropConn( new IObjectProp<ICompElement, Integer>()
			{
				// The count field is read-only, so set does nothing.
				@Override
				public void set(
					MerlinData md,
					Collection<? extends ICompElement> objs,
					Integer newVal )
				{
				}

				@Override
				public Object get(
					MerlinData md,
					Collection<? extends ICompElement> objs )
				{
					return getNumObjs( objs );
				}
			}, occCountFld ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 3;
			gb.addRow( new Object[] { label } );
			gb.addRow( new Object[] { occCountFld, 1.0 } );
		}

		/**
		 * Counts instances of d_type after flattening, so members nested inside composites are
		 * counted as well.
		 */
		public int getNumObjs( Collection<? extends ICompElement> objs )
		{
			return MerlinUtil.flatten( objs, d_type ).size();
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class CorridorSect extends EditorPanel
	{
		private static final long serialVersionUID = 4575635054810992752L;

		public CorridorSect()
		{
			guiUnitDoubleField fldWidth = new MerlinUDF( 6 );
			IPropConnection connWidth = new UDPropConnection(
				new CorridorDoorWidthProp(), fldWidth );
			addConnection( connWidth );

			CorridorDoorAction topDoorAction = new CorridorDoorAction(
				this, intl( "Top Door Properties" ), EgressCorridor.TOP_DOOR );
			HTMLBtn topDoorBtn = new HTMLBtn( intl( "Edit" ) );
			topDoorBtn.addActionListener( topDoorAction );
			addConnection( topDoorAction );

			CorridorDoorAction bottomDoorAction = new CorridorDoorAction(
				this, intl( "Bottom Door Properties" ), EgressCorridor.BOTTOM_DOOR );
			HTMLBtn bottomDoorBtn = new HTMLBtn( intl( "Edit" ) );
			bottomDoorBtn.addActionListener( bottomDoorAction );
			addConnection( bottomDoorAction );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 1;
			gb.addRow( new Object[] { intl( "Width:" ), fldWidth } );
			gb.addRow( new Object[] { intl( "Top Door:" ), topDoorBtn, 0 } );
			gb.addRow( new Object[] { intl( "Bottom Door:" ), bottomDoorBtn, 0 } );
		}
	}

	static private class CorridorDoorWidthProp extends DefProp<ICompElement, UnitDouble>
	{
		public CorridorDoorWidthProp()
		{
			super( EgressCorridor.WIDTH );
		}

		@Override
		protected void saveState(
			MerlinData md,
			Object prop,
			Collection<? extends ICompElement> objs,
			UnitDouble dummyValue )
		{
			List<ICompElement> modObjs = flattenToLocallyDefined( prop, objs );
			Undo.insertUndoEntry_restore( md, theUtil.filter( modObjs, IRestorable.class ) );
		}
	}

	private static class CorridorDoorAction implements IPropConnection, ActionListener
	{
		private final Component d_parent;
		private final String d_dlgTitle;
		private final Object d_doorProp;

		private Collection<ICompElement> d_objs;

		public CorridorDoorAction( Component parent, String dlgTitle, Object doorProp )
		{
			d_parent = parent;
			d_dlgTitle = dlgTitle;
			d_doorProp = doorProp;
		}

		@Override
		public void update( Events events )
		{
		}

		@Override
		public void bind( Collection<ICompElement> objs )
		{
			d_objs = objs;
		}

		@Override
		public void release()
		{
			d_objs = null;
		}

		@Override
		public void actionPerformed( final ActionEvent e )
		{
			// A click that arrives after release() or before bind() does nothing, because no
			// selection is attached.
			if ( d_objs == null )
				return;

			final CorridorDoorPnl pnl = new CorridorDoorPnl( d_doorProp );
			// The panel binds to clones (see CorridorDoorPnl.bind), so cancelling the dialog
			// leaves the model untouched.
			pnl.bind( d_objs );

			guiDialog dlg = new guiDialog( SwingUtilities.getWindowAncestor( d_parent ), d_dlgTitle, 9 );
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout( new BorderLayout() );
			mainPanel.add( pnl );

			// Changes are applied only when the dialog returns 1. Any other result discards the
			// edits held in the clones.
			if ( dlg.doModal() == 1 )
			{
				AMerlinOp op = new AMerlinOp()
				{
					@Override
					public void run( MerlinApp app, MerlinData md )
					{
						// Undo.begin and Undo.end bracket the save so that its property-restore
						// entry forms one "Edit Door" undo step.
						Undo.begin( intl( "Edit Door" ) );

						// The try-with-resources block releases the write lock before Undo.end
						// runs, even if save throws. If save does throw, Undo.end is skipped.
						try ( MerlinData.WriteLock lock = md.lockWrite() )
						{
							pnl.save( md, d_objs );
						}

						Undo.end( md );
					}
				};
	
				// The operation is deferred to a later event-queue pass, so it runs after the
				// modal dialog's event handling has finished.
				SwingUtilities.invokeLater( () -> {
					UIHook.run( UIHook.getComponent( e ),
						"SelectionEditorPane.CorridorDoorAction.actionPerformed",
						op, 16 );
				} );
			}
		}

		@Override
		public void commit()
		{
			// Nothing needs to be saved here; the dialog saves its changes when applied.
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class CorridorExtraPnl1 extends EditorPanel
	{
		private static final long serialVersionUID = -1516979897630973821L;

		public CorridorExtraPnl1()
		{
			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 1;

			addTagCheckBox( this, gb, IEgressComp.OCC_TAGS, PredefTags.SAFE.name );
			addSpeedModifier( this, gb );
			addCapacityEditor( this, gb );
		}
	}

	private static class CorridorExtraPnl2 extends EditorPanel
	{
		private static final long serialVersionUID = 5678849257367198406L;

		public CorridorExtraPnl2()
		{
			HTMLBtn extraInfoBtn = new HTMLBtn( intl( "Additional Info" ) );
			ViewMoreProp vmProp = new ViewMoreProp( extraInfoBtn );
			addConnection( vmProp );

			OnewayComboBox ocb = new OnewayComboBox();
			addConnection( new ComboPropConn<>( new OnewayProp(), ocb ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 1;
			gb.addRow( new Object[] { intl( "One-way:" ), ocb, 0 } );
			gb.addRow( new Object[] { extraInfoBtn, 0 } );
		}

		static private class ViewMoreProp implements IPropConnection, ActionListener
		{
			/**
			 * The dialog is parented to the window that contains the button.
			 */
			private final Component d_parent;
			private Collection<ICompElement> d_objs;

			public ViewMoreProp( HTMLBtn btn )
			{
				d_parent = btn;
				btn.addActionListener( this );
			}

			@Override
			public void actionPerformed( ActionEvent e )
			{
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();

				guiDialog dlg = new guiDialog(
					SwingUtilities.getWindowAncestor( d_parent ),
					intl( "Stair and Ramp Information" ),
					16 );

				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper( mainPnl );
				gb.addFilledRow( new TitleSeparator( intl( "Bounds" ) ) );
				gb.indent();
				bounds.addToLayout( gb );
				gb.unindent();
				gb.addFilledRow( new TitleSeparator( intl( "Occupancy" ) ) );
				gb.indent();
				roomInfo.addToLayout( gb );
				gb.finalizeRows();

				// The sections are bound after they are laid out. There is no commit or release on
				// close, so the dialog only displays information.
				bounds.bind( d_objs );
				roomInfo.bind( d_objs );

				dlg.setResizable( true );
				dlg.doModal();
			}

			@Override
			public void bind( Collection<ICompElement> objs )
			{
				d_objs = objs;
			}

			@Override
			public void release()
			{
				d_objs = null;
			}

			@Override
			public void commit()
			{
				// no-op
			}

			@Override
			public void update( Events events )
			{
				// no-op
			}
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static void addCustomOccTagProps( Set<Object> props, PropBuilder builder )
	{
		// The occupant-tags row is added only if every property set for the selection includes
		// CUSTOM_OCC_TAGS.
		if ( !props.contains( IEgressComp.CUSTOM_OCC_TAGS ) )
			return;

		TagsField tagsEd = new TagsField();
		tagsEd.setRequestFocusOnFailedValidate( false );
		// Null is allowed so that a mixed or empty selection can show the field without failing
		// validation.
		tagsEd.setNullAllowed( true );
		tagsEd.setColumns( 10 );
		builder.addConnection( new ValueFieldPropConn<>(
			new DefProp<>( IEgressComp.CUSTOM_OCC_TAGS ),
			tagsEd, Set.class ) );

		// The tags editor takes one row, which may start a new panel if the current one already
		// has 3 rows.
		GridBagHelper gb = builder.prepareNewRowGroup( 1 );
		gb.addRow( new Object[] {
			guiUtil.lbl( intl( "Occupant Tags:" ),
				"<html>" +
				intl( "Tags that are applied to occupants when they use the component.<br>" +
				"For doors, the tags are applied when the occupant crosses the door. For <br>" +
				"other components, the tags are applied when the occupant enters the space<br>" +
				"and removed when the occupant exits the space." ) ),
			tagsEd
		} );
	}

	//*************************************************************************
	//*************************************************************************

	private static class CorridorDoorPnl extends EditorPanel
	{
		private static final long serialVersionUID = 2279557250990357514L;
		private final Object d_doorProp;

		private List<ICompElement> d_boundDoors;

		public CorridorDoorPnl( Object doorProp )
		{
			d_doorProp = doorProp;

			guiUnitDoubleField fldTopWid = new MerlinUDF( 6 );

			// The STAIR_WIDTH alias lets the door width follow the stair width instead of holding
			// a fixed number.
			fldTopWid.aliasValue( EgressCorridor.DOOR_STAIR_WIDTH,
				new String[] { intl( "STAIR_WIDTH" ) } );

			IPropConnection connTopWid = new UDPropConnection(
					new DefProp<ICompElement, UnitDouble>( DoorInfo.WIDTH ),
					fldTopWid );
			addConnection( connTopWid );

			GridBagHelper gb = new GridBagHelper( this );
			gb.addRow( new Object[] { intl( "Width:" ), fldTopWid, 0, 1.0 } );
			addFlowrate( this, gb );
			addCorridorDoorState( this, gb );
			gb.finalizeRows();
		}

		// Binds to clones of the selected corridors' doors so edits stay local until saved
		@Override
		public void bind( Collection<ICompElement> objs )
		{
			d_boundDoors = new ArrayList<>();

			for ( EgressCorridor corr : theUtil.filter( objs, EgressCorridor.class ) )
			{
				corr = (EgressCorridor)corr.clone();
				// The door is chosen by reference comparison with TOP_DOOR, so any other property
				// object, not only BOTTOM_DOOR, selects the bottom door.
				DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR
					? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add( di );
			}

			super.bind( d_boundDoors );
		}

		/**
		 * Writes the edited door clones back onto the corridors. The caller holds the write lock
		 * and has opened the undo group, as CorridorDoorAction's op does.
		 */
		public void save( MerlinData md, Collection<ICompElement> objs )
		{
			// If the panel is not bound (bind() was never called, or release() has run), there is
			// nothing to write.
			if ( d_boundDoors == null )
				return;

			Collection<EgressCorridor> corridors = theUtil.filter( objs, EgressCorridor.class );
			// The undo snapshot must be taken before setProperty below, so that undo restores the
			// door values that were in place before the edit.
			Undo.insertUndoEntry_propRestore( md, corridors, d_doorProp );

			// The doors are matched to the corridors by position. This only holds if objs is the
			// same collection, in the same order, that was passed to bind(). For example, with
			// three corridors bound, the door at index 2 goes to the third corridor from the
			// filter.
			assert corridors.size() == d_boundDoors.size();

			int ix = 0;
			for ( EgressCorridor corr : corridors )
				corr.setProperty( d_doorProp, d_boundDoors.get( ix++ ) );
		}

		@Override
		public void release()
		{
			// The base connections are released before the door clones are dropped, so that save()
			// then returns early.
			super.release();
			d_boundDoors = null;
		}
	}
}
