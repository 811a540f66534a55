package merlin.gui;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Asks for the elevation of a new floor (which may also be picked in the model view), whether it
 * becomes the active floor and whether components are reassigned to the floors afterwards.
 */
public class NewFloorDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Shown in the length unit of the model's unit system.
	 */
	private final MerlinUDF d_locFld = new MerlinUDF(UnitSystem.LENGTH);
	private final guiCheckBox d_setActiveCB = new guiCheckBox(Intl.intl("Set as active floor"));
	private final guiCheckBox d_resortCB = new guiCheckBox(Intl.intl("Reassign components to floors"));

	public NewFloorDlg(JFrame owner) {
		super(owner, Intl.intl("New Floor"), OK | CANCEL);
		// The new floor becomes the active floor unless the user unchecks this.
		d_setActiveCB.setSelected(true);
		d_resortCB.setToolTipText(Intl.intl("Moves the components of the model to the floor their elevation falls on."));
		d_locFld.setColumns(10);

		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(Intl.intl("Floor Elevation:"), d_locFld, 1.0);
		guiLabel hint = new guiLabel(Intl.intl("(or click in the model view to pick it)"));
		// Disabled so the hint shows greyed, as a note rather than an input.
		hint.setEnabled(false);
		gb.addFilledRow(hint);
		gb.addFilledRow(d_setActiveCB);
		gb.addFilledRow(d_resortCB);
		gb.finalizeRows();
		setDialogComponent(pnl);
	}

	public UnitDouble getFloorLoc() {
		return d_locFld.getValue();
	}

	public void setFloorLoc(UnitDouble loc) {
		d_locFld.setValue(loc);
	}

	/** Whether the new floor becomes the active floor. */
	public boolean setActive() {
		// Only reads the check box; despite its name it changes nothing.
		return d_setActiveCB.isSelected();
	}

	public boolean getAutoResort() {
		return d_resortCB.isSelected();
	}

	public void setAutoResort(boolean resort) {
		d_resortCB.setSelected(resort);
	}
}
