/*
 * Builds the form for placing a door with a DoorBuilder, stacking a location section, a section
 * for minimum width, maximum width and maximum depth, and a Create Door button, with separators
 * between. Each section copies its fields to the builder and back through props() rather than
 * through the method's parameter. The button is enabled only while the builder reports a valid
 * door, and it adds the door only after the fields validate.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.Observable;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

public class NewDoorPanel extends APropEditPanel<DoorBuilder> {
	private static final long serialVersionUID = -7832886089168466864L;
	private final CenterPanel d_center;
	private final PropPanel   d_prop = new PropPanel();
	private final CreatePanel d_create;
	
	public NewDoorPanel() {
		super();
		addSection(d_prop);
		addSeparator();
		d_center = new CenterPanel();
		addSection(d_center);
		addSeparator();
		d_create = new CreatePanel();
		addSection(d_create);
	}
	
	/**
	 * Edits minimum width, maximum width and maximum depth, each field starting at 0 inches.
	 */
	private static class CenterPanel extends APropEditPanel<DoorBuilder> {
		private static final long serialVersionUID = 3050940591206678075L;
		private final guiUnitDoubleField d_minWidth = initValueField(new MerlinUDF(0, NonSI.INCH));
		private final guiUnitDoubleField d_maxWidth = initValueField(new MerlinUDF(0, NonSI.INCH));
		private final guiUnitDoubleField d_maxDepth = initValueField(new MerlinUDF(0, NonSI.INCH));
		public CenterPanel() { 
			super(DoorBuilder.WIDTH_CHANGED, DoorBuilder.DEPTH_CHANGED);
			GridBagHelper gb  = new GridBagHelper(this);
			gb.addRow(new Object[]{Intl.intl("Min Width:"), d_minWidth});
			gb.addRow(new Object[]{Intl.intl("Max Width:"), d_maxWidth});
			gb.addRow(new Object[]{Intl.intl("Max Depth:"), d_maxDepth});
		}

		@Override
		protected void updateFromProps(DoorBuilder props) {
			d_minWidth.setValue(props().getMinWidth());
			d_maxWidth.setValue(props().getMaxWidth());
			d_maxDepth.setValue(props().getMaxDepth());
		}

		@Override
		protected void updateToProps(DoorBuilder props) {
			props().setMinWidth((UnitDouble)d_minWidth.getValue());
			props().setMaxWidth((UnitDouble)d_maxWidth.getValue());
			props().setMaxDepth((UnitDouble)d_maxDepth.getValue());
		}
	}
	
	/**
	 * Edits the door's P1 point through the inherited location fields.
	 */
	private static class PropPanel extends LocationPanel<DoorBuilder> {
		private static final long serialVersionUID = -457243059364116851L;
		public PropPanel() {
			super(6, DoorBuilder.LOC_CHANGED);
		}

		@Override
		protected void updateFromProps(DoorBuilder props) {
			this.setValue(props().getP1());
		}

		@Override
		protected void updateToProps(DoorBuilder props) {
			props().setP1(getValue_2());
		}
	}
	
	private static class CreatePanel extends APropEditPanel<DoorBuilder> {
		private static final long serialVersionUID = 4952220825964613489L;
		
		/**
		 * The command stops without adding a door when validateData rejects the fields; otherwise
		 * the component that fired it is passed to addDoor.
		 */
		private final JButton d_createBtn = initButton(new JButton(Intl.intl("Create Door")), new IPropEditCommand() {
			@Override
			public void updateProp(Component c, boolean hardValidate) {
				if (!validateData(hardValidate, hardValidate))
					return;
				props().addDoor(c);
			}
		});
		
		public CreatePanel() { 
			super();
			add(d_createBtn);
		}
		
		/**
		 * Both this and update() set the button from isValidDoor, so the button follows the
		 * builder both when the builder is replaced and when it reports a change.
		 */
		protected void propsChanged(DoorBuilder newProps) {
			d_createBtn.setEnabled(newProps.isValidDoor());
		}

		@Override
		public void update(Observable o, Object arg) {
			d_createBtn.setEnabled(this.props().isValidDoor());
		}
	}
}
