/*
 * Builds the settings dialog for generating a model from imported geometry: walking-surface
 * thresholds, name, door and stair options, and an occupant section that is shown on request. The
 * constructor creates every checkbox and unit field and lays them out in titled, indented
 * sections. It then ties each enabling checkbox to the field or group it governs. Both load and
 * save go through processProps, which pairs each control with its GenerateModelFromBIM key, so the
 * two directions cover the same controls. "Load Defaults" reloads the controls from a new, empty
 * PropertySet.
 */
package merlin.actions.floorextract;

import java.awt.Component;
import java.awt.Window;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.JButton;

import merlin.Intl;
import merlin.data.ImportType;
import merlin.gui.MerlinValueFields;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ComponentGroup2;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class GenerateModelPropsDlg extends guiDialog {
	private static final long serialVersionUID = 3835847081061528527L;

	private final guiCheckBox d_nameFromImportedGeom;

	/**
	 * The unit fields get their value filters in the constructor; each filter is built from a
	 * lower value of 0.0 and a unit (radians for slope, metres for lengths, square metres for
	 * area).
	 */
	private final ValueField<UnitDouble> d_maxSlope;
	private final ValueField<UnitDouble> d_maxHeadHeight;
	private final ValueField<UnitDouble> d_maxStairRiser;
	private final ValueField<UnitDouble> d_maxStairTreadGap;

	/**
	 * Each of these checkbox and field pairs is tied together by guiUtil.link at the end of the
	 * constructor.
	 */
	private final guiCheckBox d_closeGaps;
	private final ValueField<UnitDouble> d_gapTolerance;
	private final guiCheckBox d_delSmallRooms;
	private final ValueField<UnitDouble> d_minRoomArea;
	private final guiCheckBox d_delRoomsInSolids;
	private final guiCheckBox d_topsOfSolids;

	private final guiCheckBox d_extractDoors;

	private final guiCheckBox d_extractStairs;
	private final ValueField<UnitDouble> d_minStairWidth;

	private final guiCheckBox d_generateOccupants;

	private final guiCheckBox d_generateProfiles;

	public GenerateModelPropsDlg(final Window parent, final boolean showOccSection) {
		super(parent, Intl.intl("Generate Settings"), 9);


		// Makes plain labels that carry a tooltip, for rows whose first column is a label rather
		// than a checkbox.
		final BiFunction<String, String, guiLabel> lbl = (name, tt) -> {
			final guiLabel label = new guiLabel(name);
			label.setToolTipText(tt);
			return label;
		};


		d_nameFromImportedGeom = new guiCheckBox(Intl.intl("Use imported names"));
		d_nameFromImportedGeom.setToolTipText(Intl.intl("Sets the names of resulting objects to the names of the imported objects from which they derived."));

		final guiLabel slopeLbl = lbl.apply(Intl.intl("Max slope:"), Intl.intl("Maximum traversable slope of 3D geometry."));
		d_maxSlope = MerlinValueFields.udFld(7);
		d_maxSlope.setFilter(UnitDoubleVR.above(0.0, SI.RADIAN, true));

		final guiLabel headHeightLbl = lbl.apply(Intl.intl("Max head height:"), Intl.intl("Height at which to cut obstructions from the floor."));
		d_maxHeadHeight = MerlinValueFields.udFld(0);
		d_maxHeadHeight.setFilter(UnitDoubleVR.above(0.0, SI.METER, false));

		// The riser, tread-gap and stair-width fields get no label variable here; their labels are
		// made inline when the stair rows are added below.
		d_maxStairRiser = MerlinValueFields.udFld(0);
		d_maxStairRiser.setFilter(UnitDoubleVR.above(0.0, SI.METER, false));

		d_maxStairTreadGap = MerlinValueFields.udFld(0);
		d_maxStairTreadGap.setFilter(UnitDoubleVR.above(0.0, SI.METER, true));


		d_delRoomsInSolids = new guiCheckBox(Intl.intl("Exclude rooms in solids"));
		d_delRoomsInSolids.setToolTipText(Intl.intl("Whether to exclude rooms from the result that appear to be inside solid objects, such as walls."));

		d_topsOfSolids = new guiCheckBox(Intl.intl("Generate from tops of solids"));
		d_topsOfSolids.setToolTipText(Intl.intl("For solid floor objects, only try to generate rooms from the top faces of the objects."));

		d_closeGaps = new guiCheckBox(Intl.intl("Close gaps smaller than:"));
		d_closeGaps.setToolTipText(Intl.intl("Whether to close gaps between room boundaries that are smaller than the specified value (e.g. area behind a desk)."));
		d_gapTolerance = MerlinValueFields.udFld(0);
		d_gapTolerance.setFilter(UnitDoubleVR.above(0.0, SI.METER, true));

		d_delSmallRooms = new guiCheckBox(Intl.intl("Exclude rooms with area less than:"));
		d_delSmallRooms.setToolTipText(Intl.intl("Whether to exclude rooms with area less than the specified value."));
		d_minRoomArea = MerlinValueFields.udFld(4);
		d_minRoomArea.setFilter(UnitDoubleVR.above(0.0, SI.METER.pow(2), true));


		d_extractStairs = new guiCheckBox(Intl.intl("Generate stairs"));
		// The "<html>" prefix turns on Swing HTML rendering so the <b> tag shows as bold; %s is
		// filled with the import type's display name.
		d_extractStairs.setToolTipText(String.format("<html>"+Intl.intl("Whether to generate Pathfinder stairs from imported objects with <b>Import Type</b>, %s."), ImportType.STAIR.name));

		d_extractDoors = new guiCheckBox(Intl.intl("Generate doors"));
		d_extractDoors.setToolTipText("<html>"+String.format(Intl.intl("Whether to generate Pathfinder doors from imported objects with <b>Import Type</b>, %s."), ImportType.DOOR.name));

		d_minStairWidth = MerlinValueFields.udFld(0);
		d_minStairWidth.setFilter(UnitDoubleVR.above(0.0, SI.METER, false));

		d_generateOccupants = new guiCheckBox(Intl.intl("Generate occupants"));
		d_generateOccupants.setToolTipText("<html>"+String.format(Intl.intl("Whether to generate occupants from properties of imported objects with <b>Import Type</b>, %s."), ImportType.ROOM.name));

		d_generateProfiles = new guiCheckBox(Intl.intl("Generate profiles"));
		d_generateProfiles.setToolTipText("<html>"+String.format(Intl.intl("Whether to generate profiles defined by imported objects with <b>Import Type</b>, %s."), ImportType.BUILDING.name));


		final JButton defaultsBtn = new JButton(Intl.intl("Load Defaults"));

		// Rows are added in layout order, and each indent is matched by an unindent so the next
		// section starts at the left margin again.
		final GridBagHelper gb = new GridBagHelper(getDialogPane());

		gb.addTitle(Intl.intl("Walking Surface"));
		gb.indent();

		gb.addRow(slopeLbl, d_maxSlope, 0);
		gb.addRow(headHeightLbl, d_maxHeadHeight, 0);
		gb.addRow(d_topsOfSolids, 0);
		gb.addRow(d_delRoomsInSolids, 0);
		gb.addRow(d_closeGaps, d_gapTolerance, 0);
		gb.addRow(d_delSmallRooms, d_minRoomArea, 0);

		gb.unindent();


		gb.addTitle(Intl.intl("Components"));
		gb.indent();

		gb.addRow(d_nameFromImportedGeom, 0);
		gb.addRow(d_extractDoors, 0);
		gb.addRow(d_extractStairs, 0);
		// A second indent nests the stair rows under the "Generate stairs" checkbox; the two
		// unindents below return to the top level before the Occupants section.
		gb.indent();
		// Collects the three stair rows into one component group so the stairs checkbox can be
		// linked to all of them at once.
		gb.beginGroup("stair");
			gb.addRow(lbl.apply(Intl.intl("Max vertical step distance:"), Intl.intl("The maximum distance between one step and the next above or below.")), d_maxStairRiser);
			gb.addRow(lbl.apply(Intl.intl("Max horizontal step distance:"), Intl.intl("The maximum horizontal distance between the end of one step and the beginning of another.")), d_maxStairTreadGap);
			gb.addRow(lbl.apply(Intl.intl("Min stair width:"), Intl.intl("The minimum width of resulting stairs.")), d_minStairWidth);
		final ComponentGroup2<Component> stairGroup = gb.endGroup();
		gb.unindent();
		gb.unindent();


		// When the section is hidden, the occupant and profile checkboxes still exist and
		// processProps still reads and writes them, so their values pass through load and save
		// unchanged.
		if (showOccSection) {
			gb.addTitle(Intl.intl("Occupants"));
			gb.indent();
			gb.addRow(d_generateOccupants);
			gb.addRow(d_generateProfiles);
			gb.unindent();
		}

		// Called once, after the last row has been added.
		gb.finalizeRows();


		// Each control takes whatever value a freshly made PropertySet reports for its key.
		defaultsBtn.addActionListener(e -> load(new PropertySet()));

		final JButton ok = this.getButton(1);
		ok.setText(Intl.intl("Generate"));
		// Clearing the preferred size lets Swing compute it again from the new "Generate" text;
		// the computed size is then fixed on the button.
		ok.setPreferredSize(null);
		ok.setPreferredSize(ok.getPreferredSize());

		this.setButtons(defaultsBtn, ok, this.getButton(8));


		guiUtil.link(d_closeGaps, d_gapTolerance);
		guiUtil.link(d_delSmallRooms, d_minRoomArea);
		guiUtil.link(d_extractStairs, stairGroup);
	}

	/**
	 * Copies values from props into the controls; boolean keys are cast to Boolean for
	 * setSelected, and unit keys pass their UnitDouble straight to the field.
	 */
	public void load(final IPropertySet props) {
		processProps(
			(prop, cb) -> cb.setSelected((Boolean)props.get(prop)),
			(prop, fld) -> fld.setValue(props.get(prop))
		);
	}

	/**
	 * Writes the current control states back into props under the same keys that load reads.
	 */
	public void save(final IPropertySet props) {
		processProps(
			(prop, cb) -> props.set(prop, cb.isSelected()),
			(prop, fld) -> props.set(prop, fld.getValue())
		);
	}

	/**
	 * Visits each control once with its property key, sending checkboxes to b and unit fields to
	 * ud; a new control added here is picked up by both load and save.
	 */
	private void processProps(final BiConsumer<IPropertySet.Prop<Boolean>, guiCheckBox> b, final BiConsumer<IPropertySet.Prop<UnitDouble>, ValueField<UnitDouble>> ud) {
		b.accept(GenerateModelFromBIM.NAME_FROM_IMPORTED_GEOM, d_nameFromImportedGeom);

		ud.accept(GenerateModelFromBIM.MAX_SLOPE, d_maxSlope);
		ud.accept(GenerateModelFromBIM.HEAD_HEIGHT, d_maxHeadHeight);
		b.accept(GenerateModelFromBIM.EXTRACT_ONLY_TOPS_OF_SOLIDS, d_topsOfSolids);
		b.accept(GenerateModelFromBIM.DEL_ROOMS_IN_SOLIDS, d_delRoomsInSolids);
		b.accept(GenerateModelFromBIM.CLOSE_GAPS, d_closeGaps);
		ud.accept(GenerateModelFromBIM.CLOSE_GAP_TOLERANCE, d_gapTolerance);
		b.accept(GenerateModelFromBIM.DEL_SMALL_ROOMS, d_delSmallRooms);
		ud.accept(GenerateModelFromBIM.MIN_ROOM_AREA, d_minRoomArea);

		b.accept(GenerateModelFromBIM.EXTRACT_DOORS, d_extractDoors);

		b.accept(GenerateModelFromBIM.EXTRACT_STAIRS, d_extractStairs);
		ud.accept(GenerateModelFromBIM.MAX_STAIR_RISER, d_maxStairRiser);
		ud.accept(GenerateModelFromBIM.MAX_STAIR_TREAD_GAP, d_maxStairTreadGap);
		// The "Min stair width" field is stored under MIN_COMP_WIDTH.
		ud.accept(GenerateModelFromBIM.MIN_COMP_WIDTH, d_minStairWidth);

		b.accept(GenerateModelFromBIM.GENERATE_OCCUPANTS, d_generateOccupants);

		b.accept(GenerateModelFromBIM.GENERATE_PROFILES, d_generateProfiles);
	}
}
