package merlin.gui.value;

import java.util.HashMap;
import java.util.Map;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.AValEditor;

/**
 * Base for editors that edit their value in a popup dialog, with optional custom button labels.
 */
public abstract class APopupValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final Map<Integer, String> d_buttonLabels = new HashMap<>();

	public APopupValEditor(Class<? super T> type) {
		super(type);
	}

	// sets the label for a button in the custom dialog.
	// a null label removes the custom label for the button
	public void setButtonLabel(int button, String label) {
		if (label != null) d_buttonLabels.put(button, label);
		else d_buttonLabels.remove(button);
	}

	public String getButtonLabel(int button) {
		return d_buttonLabels.get(button);
	}

	/**
	 * Only buttons given a label are changed. The others keep their default text.
	 */
	protected void applyButtonLabels(guiDialog dlg) {
		d_buttonLabels.forEach((i,lbl)->dlg.getButton(i).setText(lbl));
	}

	public abstract boolean editValue();
}
