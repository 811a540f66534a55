package results.nativebuffered.gui;

import static results.Intl.intl;

import java.awt.Dimension;
import java.util.function.Supplier;

import javax.swing.JButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IntVR;

/**
 * Width and height fields of an image, in pixels, with a button that copies the size of the view.
 */
class SizePnl extends guiPanel
{
	private static final long serialVersionUID = -2771790150939410442L;

	/** the largest side accepted */
	private static final int MAX_SIDE = 16384;

	/**
	 * Both sides accept 1 to 16384 inclusive, so a zero-sized image cannot be entered.
	 */
	private final ValueField<Integer> d_width = ValueFields.intFld(IntVR.between(1, MAX_SIDE, true, true));
	private final ValueField<Integer> d_height = ValueFields.intFld(IntVR.between(1, MAX_SIDE, true, true));

	SizePnl(Supplier<Dimension> viewSize)
	{
		// Six columns fit the widest accepted value, 16384, with room to spare.
		d_width.setColumns(6);
		d_height.setColumns(6);
		// The view size is asked for when the button is pressed, so it follows the view after
		// resizing.
		JButton viewBtn = new JButton(new guiAction(intl("Use View Size"), e -> setValue(viewSize.get())));
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(intl("Width:"), d_width, intl("pixels"), viewBtn);
		gb.addRow(intl("Height:"), d_height, intl("pixels"));
		gb.finalizeRows();
	}

	/**
	 * Puts the given size into the fields, each subject to the 1 to MAX_SIDE range.
	 */
	void setValue(Dimension size)
	{
		d_width.setValue(size.width);
		d_height.setValue(size.height);
	}

	Dimension getValue()
	{
		return new Dimension(d_width.getValue(), d_height.getValue());
	}
}
