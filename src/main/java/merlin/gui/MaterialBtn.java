package merlin.gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
 * A link that shows a material and opens the material dialog to choose another one. Observers
 * hear when the user chooses a material.
 */
public class MaterialBtn extends HTMLBtn implements IObservable, Modifiable {
	private static final long serialVersionUID = 1L;

	private final boolean d_includeNull;
	private final ObserverList d_observers = new ObserverList();
	private Material d_material;
	private boolean d_multiple = false;
	private boolean d_modified = false;

	/** @param includeNull whether no material may be chosen */
	public MaterialBtn(boolean includeNull) {
		super("");
		d_includeNull = includeNull;
		updateText();
		addActionListener(e -> choose());
	}

	private void choose() {
		MerlinData md = MerlinApp.getApp().getData();
		JFrame frame = SwingUtilities.getWindowAncestor(this) instanceof JFrame
				? (JFrame) SwingUtilities.getWindowAncestor(this)
				: MerlinApp.getApp().getMainFrame();
		// When the objects have different materials, the dialog opens with no current material.
		MaterialDlg dlg = new MaterialDlg(frame, md.materials, d_multiple ? null : d_material, d_includeNull);
		// Any result other than 1 leaves the material unchanged.
		if (dlg.doModal() != 1)
			return;
		Material choice = dlg.getChoice();
		// No material may be chosen only when d_includeNull allows it.
		if (choice == null && !d_includeNull)
			return;
		// Choosing the current material again does nothing, but any choice replaces the multiple
		// state.
		if (!d_multiple && choice == d_material)
			return;
		setMaterial(choice);
		// Marked modified before the observers hear, so they read isModified as true.
		setModified(true);
		d_observers.fire(this, d_material);
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setMaterial(Material material) {
		// Setting a material from code neither marks the button modified nor tells the observers;
		// only a choice in the dialog does.
		d_material = material;
		d_multiple = false;
		updateText();
	}

	/** Shows that the objects edited have different materials. */
	public void setMultiple() {
		d_material = null;
		d_multiple = true;
		updateText();
	}

	private void updateText() {
		// The brackets are written as entities because the text is shown as HTML.
		if (d_multiple)
			setText(Intl.intl("&lt;multiple&gt;"));
		else if (d_material == null)
			setText(Intl.intl("&lt;none&gt;"));
		else
			setText(d_material.getName());
	}

	@Override
	public void addObserver(IObserver observer) {
		addObserver(observer, false);
	}

	/** @param weak hold the observer weakly, so that this button does not keep it alive */
	public void addObserver(IObserver observer, boolean weak) {
		d_observers.add(observer, weak);
	}

	@Override
	public void removeObserver(IObserver observer) {
		d_observers.remove(observer);
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}
}
