/*
 * Wraps ObjsFilterEditorComponents as one value editor: lays them out in its grid, loads and reads
 * filters through them, and refreshes its value whenever they report a change.
 */
package merlin.gui.filter;

import merlin.data.ObjsFilter;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;

public class ObjsFilterEditor<T> extends AValEditor<ObjsFilter<T>> {

	private static final long serialVersionUID = 1L;

	private ObjsFilterEditorComponents<T> d_ar;

	public ObjsFilterEditor(ObjsFilterEditorComponents<T> components) {
		super(ObjsFilter.class);

		d_ar = components;
		GridBagHelper gb = new GridBagHelper(this);
		add(gb);

		// Every change to the mode, accept or chooser reaches this observer and refreshes the
		// editor's value.
		d_ar.getComm().addObserver((o, e) -> {
			updateValue();
		});

		@SuppressWarnings("unchecked")
		ObjsFilter<T> value = (ObjsFilter<T>) getValue();
		loadValue(value);
	}

	@Override
	public void add(GridBagHelper gb) {
		d_ar.addToLayout(gb);
	}

	@Override
	protected void loadValue(ObjsFilter<T> value) {
		d_ar.setValue(value);
	}

	@Override
	protected ObjsFilter<T> saveValue() {
		return d_ar.getValue();
	}
}
