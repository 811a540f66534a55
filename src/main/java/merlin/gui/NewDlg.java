/*
 * Asks for a name for a new object and, optionally, an existing object of the same type to base it
 * on. The name field starts with the suggested name, fully selected. The base object is chosen
 * from a MerlinComboBox. A checkbox gates the choice, and LinkStatus links it to the combo.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

public class NewDlg<T extends IMerlinObj> extends guiDialog implements INewDlg<T> {

	private static final long serialVersionUID = -5931834330362930648L;

	private final JTextField d_nameFld;
	private final guiCheckBox d_baseObjCheckBox;
	private final MerlinComboBox<T> d_baseCB;

	public NewDlg(Window owner, MerlinData md, String title, String suggestedName, Class<T> clazz) {
		super(owner,title,9);

		d_nameFld = new JTextField(suggestedName);
		d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
		d_baseCB = new MerlinComboBox<>(md,clazz);

		LinkStatus.link(d_baseObjCheckBox, new Component[] {d_baseCB});

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(new Object[] {Intl.intl("Name:"),d_nameFld,1.});
		gb.addRow(new Object[] {d_baseObjCheckBox,d_baseCB,1.});
		gb.finalizeRows();

		// The checkbox starts unticked, so by default no base object is returned.
		d_baseObjCheckBox.setSelected(false);
		d_baseObjCheckBox.requestFocusInWindow();
		d_nameFld.selectAll();
	}

	@Override public String getName() {return d_nameFld.getText();}
	@SuppressWarnings("unchecked")
	@Override public T getBaseObject() {return d_baseObjCheckBox.isSelected() ? (T)d_baseCB.getSelectedItem() : null;}
}
