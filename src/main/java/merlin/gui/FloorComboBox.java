package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.gui.guiComboBox;

public class FloorComboBox extends guiComboBox<Floor> {
	private static final long serialVersionUID = 4406705108312643361L;

	private final MerlinData d_data;

	public FloorComboBox(MerlinData data) {
		d_data = data;
		setModel(new FloorComboModel(data));
		// The model listens to data events so the floor list follows changes to the data.
		data.getEvents().addObserver((FloorComboModel) getModel());
		setRenderer(new CellRenderer());
		// Zero minimum width lets layouts shrink the box below its content width.
		setMinimumSize(new Dimension(0, getMinimumSize().height));

		// Allow directly writing to the combobox.
		// By leaving the combobox editable, the combobox editor is used
		// but by making sure the model is always set correctly when the
		// Item editor is overwritten by an unknown string, Java does not
		// call any of the ComboBox methods that assume a stringcomponent.
		setEditor(new BasicComboBoxEditor() {
		    @Override
		    public void setItem(Object anObject)
		    {
		        // Only a Floor changes the selection. Typed text that matches no floor goes to the
		        // editor, not to the model.
		        if(anObject instanceof Floor)
		        {
		           getModel().setSelectedItem(anObject);
		        }
		        super.setItem(anObject);

		    }
		});
	}

	private class CellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 4247433228252040828L;

		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The model's separator entry is a component in itself and is returned with no
			// styling.
			if (value == FloorComboModel.SEPARATOR)
				return (JSeparator) value;
			final Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Plain strings get default rendering; only floor entries are decorated.
			if (!(value instanceof String))
				guiUtil.decorateComboRenderer(d_data, FloorComboBox.this, list, value, this, isSelected, cellHasFocus);
			return c;
		}
	}
}
