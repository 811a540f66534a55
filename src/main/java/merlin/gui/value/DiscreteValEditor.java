/*
 * Combo-box editor for choosing one value from a fixed set, where no selection stands for null.
 * The convenience constructors build the combo from a formatter and values. The core constructor
 * loads the initial value, lays out the combo and sends every new selection through updateValue.
 */
package merlin.gui.value;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Pair;

public class DiscreteValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final guiComboBox<T> d_combo;

	public DiscreteValEditor(Class<T> type, Function<T,Pair<String,String>> formatter, @SuppressWarnings("unchecked") T... values) {
		this(type, formatter, Arrays.asList(values));
	}
	public DiscreteValEditor(Class<T> type, Function<T,Pair<String,String>> formatter, Collection<T> values) {
		this(type, prepareCombo(formatter, values));
	}

	private static <T> guiComboBox<T> prepareCombo(Function<T,Pair<String,String>> formatter, Collection<T> values) {
		List<T> tvalues = new ArrayList<>(values.size()+1);
		tvalues.addAll(values);
		// Null is present only while the preferred size is measured, so the width also fits the
		// "<mixed>" label; it is removed again before the combo is used.
		tvalues.add(null); // include null value (shows as "<mixed>")
		guiComboBox<T> d_combo = guiUtil.newCombo(v->{
			if (v == null) return new Pair<>(Intl.intl("<mixed>"), null);
			return formatter.apply(v);
		}, tvalues);
		d_combo.setPreferredSize(d_combo.getPreferredSize());
		d_combo.removeItem(null);
		return d_combo;
	}

	public DiscreteValEditor(Class<T> type, guiComboBox<T> items) {
		super(type);
		d_combo = items;

		// load the initial value
		loadValue(getValue());

		GridBagHelper gb = new GridBagHelper(this);
		gb.addFilledRow(d_combo);
		gb.finalizeRows(); // avoid messing up other components with glue positioning

		d_combo.addItemListener(e->{
			// Item listeners also fire for the item being deselected; updating only on SELECTED
			// makes one change update the value once.
			if (e.getStateChange() != ItemEvent.SELECTED) return;
			updateValue();
		});
	}

	public guiComboBox<T> getCombo() {
		return d_combo;
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_combo);
	}

	@Override
	protected void loadValue(T value) {
		// Index -1 clears the selection, which saveValue then reads back as null.
		if (value == null) d_combo.setSelectedIndex(-1);
		else d_combo.setSelectedItem(value);
	}

	@Override
	protected T saveValue() {
		return (T)d_combo.getSelectedItem();
	}
}
