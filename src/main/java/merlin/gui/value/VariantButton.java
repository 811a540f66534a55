package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Objects;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.value.IVariant;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Implements a button which, when pressed, presents the user with
 * an editor to modify an {@link IVariant} property
 * defined by the corresponding given {@link IVariantEditor}.
 * The editor is presented as a modal dialog in the event of a click anywhere
 * on the button.
 */
public class VariantButton<T> extends HTMLBtn {
	private static final long serialVersionUID = 1L;
	
	/** Bound property for detecting changes to the value. Listeners receive
	 * {@link IVariant}<T> values.*/
	public static final String VALUE = "value";
	
	private final IVariantEditor<T> d_varEditor;
	private final String d_propDesc;
	private IVariant<T> d_currVal;
	
	/**
	 * Construct a button able to edit the given property.
	 * @param propDesc
	 * A name or short description of the property that can
	 * be shown to the user to indicate what they're editing,
	 * e.g. {@code Marriage Style}.
	 * @param editor
	 * An editor that can modify the given property. The editor panel
	 * need not be placed into any configuration scheme; this button will
	 * make its own container for it.
	 */
	public VariantButton(String propDesc, IVariantEditor<T> editor) {
		super("");
		d_varEditor = editor;
		d_propDesc = propDesc;
		// d_currVal is still null here, so the button starts with the "varies" text.
		sync();
		
		addActionListener(e->{
			// A new editor panel is built and loaded with the current value on every click.
			final guiPanel editorPnl = d_varEditor.getEditorPanel(
					UnitSystem.getType(1,true)
			);
			d_varEditor.load(editorPnl, d_currVal);
			Window parent = SwingUtilities.getWindowAncestor(this);
			String title = String.format(Intl.intl("Edit %s"),propDesc);
			var dlg = new guiDialog(parent, title, 9);
			guiPanel c = dlg.getDialogPane();
			c.setLayout(new BorderLayout());
			c.add(editorPnl, BorderLayout.CENTER);
			// The edit is kept only when doModal returns 1 and the dialog reports a modification.
			if(dlg.doModal() == 1 && dlg.isModified()) {
				IVariant<T> newVal = d_varEditor.save(editorPnl);
				// A null result, or one equal to the current value, fires no event and leaves the
				// text unchanged.
				if(newVal != null && !Objects.equals(d_currVal, newVal)) {
					IVariant<T> oldVal = d_currVal;
					d_currVal = newVal;
					firePropertyChange(VALUE, oldVal, newVal);
					sync();
				}
			}
		});
	}
	
	/*
	 * API
	 */
	
	public String getPropDescription() {
		return d_propDesc;
	}
	
	/**
	 * Unlike an edit made in the dialog, this fires no VALUE change.
	 */
	public void setValue(IVariant<T> value) {
		d_currVal = value;
		sync();
	}
	
	public IVariant<T> getValue_2(){
		return d_currVal;
	}
	
	/**
	 * A null value is shown as "<varies>", with the angle brackets written as HTML entities.
	 */
	private void sync() {
		if(d_currVal != null)
			this.setText(d_varEditor.describe(d_currVal));
		else
			this.setText("&lt;"+Intl.intl("varies")+"&gt;");
	}
}
