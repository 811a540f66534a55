/*
 * Holds one fixed value and shows no widgets: the constructor loads it, later loads do nothing,
 * and every save returns that same value.
 */
package merlin.gui.value;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;

public class ConstValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 0L;

	private final T d_defVal;

	public ConstValEditor(Class<? super T> type, T defVal) {
		super(type);
		setValue(defVal); // set the initial value
		d_defVal = defVal;
	}
	
	@Override
	public void add(GridBagHelper gb) {}

	@Override
	protected void loadValue(T value) {}

	@Override
	protected T saveValue() {
		return d_defVal;
	}
}
