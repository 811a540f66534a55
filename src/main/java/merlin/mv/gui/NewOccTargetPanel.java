/*
 * Property panel for placing a new occupant target through an OccTargetBuilder. A room-location
 * chooser writes room, normal and point into the builder. Orientation and priority fields are
 * copied from and to the builder by updateFromProps and updateToProps. A nested panel holds a
 * Create button that validates the input and then asks the builder to create the target.
 */
package merlin.mv.gui;

import java.util.Observable;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.OccTargetBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;

public class NewOccTargetPanel extends APropEditPanel<OccTargetBuilder>
{
	private static final long serialVersionUID = 1L;
	private final MerlinUDF d_orientFld;
	private final guiDoubleField d_priorityFld;
	
	public NewOccTargetPanel(MerlinData md)
	{
		// Registers ORIENT and PRIORITY as the properties this panel edits itself; LOCATION is
		// handled by the RoomLocPanel below.
		super(OccTarget.ORIENT, OccTarget.PRIORITY);
		
		// set up the operating panel
		guiLabel orientLbl = guiUtil.lbl(Intl.intl("Orientation:"),
			"<html>" + Intl.intl("The orientation of the occupant when they occupy this target.<br>This is an angle relative to the +X axis."));
		// The orientation field takes angles in degrees, bounded between -360 and 360.
		d_orientFld = initValueField(new MerlinUDF(7,
			UnitDoubleVR.between(-360, 360, NonSI.DEGREE_ANGLE, true, true)));
		d_orientFld.setColumns(8);
		
		guiLabel priorityLbl = guiUtil.lbl(Intl.intl("Priority:"),
			"<html>" + Intl.intl("Defines a priority that can optionally be used by occupants to prioritize some<br>targets over others."));
		d_priorityFld = initValueField(new guiDoubleField(0.0));
		d_priorityFld.setColumns(8);
		
		// set up the location entry panel
		guiPanel waypointLocPnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(waypointLocPnl);
		// The setter converts the chosen location into Geometry.LENGTH_UNIT, and the getter wraps
		// the stored LOCATION in that same unit, so a value read back matches the one written.
		gb.addRow(
			Intl.intl("Location:"),
			new RoomLocPanel<OccTargetBuilder>(
				(builder, room, normal, loc) -> builder.setLocation(room, normal, loc.getPoint3dValue(Geometry.LENGTH_UNIT)),
				props -> new UnitPoint3D(props.get(OccTarget.LOCATION), Geometry.LENGTH_UNIT), OccTarget.LOCATION));
		
		// combine orientation panel
		guiPanel propPnl = new guiPanel();
		gb = new GridBagHelper(propPnl);
		// Sets the row spacing to 1 for the orientation and priority rows only; the location panel
		// used the earlier helper.
		gb.rowSpace = 1;
		gb.addRow(orientLbl, d_orientFld, 1.0);
		gb.addRow(priorityLbl, d_priorityFld, 1.0);
		
		// combine into master panel
		addSection(waypointLocPnl);
		addSeparator();
		addSection(propPnl);
		addSeparator();
		addSection(new CreatePanel());
	}
	
	@Override
	protected void updateFromProps(OccTargetBuilder props)
	{
		// fill in our fields from the props
		d_orientFld.setValue(props.get(OccTarget.ORIENT));
		d_priorityFld.setValue(props.get(OccTarget.PRIORITY));
	}
	
	@Override
	protected void updateToProps(OccTargetBuilder props)
	{
		// set the modified properties
		props.set(OccTarget.ORIENT, d_orientFld.getValue());
		props.set(OccTarget.PRIORITY, d_priorityFld.getValue());
	}
	
	/**
	 * Separate edit panel holding only the Create button, with its enabled state tracking whether
	 * the builder is valid.
	 */
	private static class CreatePanel extends APropEditPanel<OccTargetBuilder>
	{
		private static final long serialVersionUID = 1L;
		private final JButton d_createBtn;
		
		public CreatePanel()
		{
			super();
			
			d_createBtn = initButton(new JButton(Intl.intl("Create")),
				(c, hardValidate) ->
				{
					// Creation happens only when validateData passes, with hardValidate passed for
					// both of its arguments.
					if (validateData(hardValidate, hardValidate)) props().create(c);
				});
			
			add(d_createBtn);
		}
		
		/**
		 * Observer callback, run on each change notification, that re-checks the builder's
		 * validity.
		 */
		@Override
		public void update(Observable o, Object arg)
		{
			// enable the create button iff we're in a valid state
			d_createBtn.setEnabled(props().isValid());
		}
	}
}
