package merlin.gui.value;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;

public class ValueFieldEditor<ValT> extends AValEditor<ValT> {
	private static final long serialVersionUID = -7510989654827293348L;
	
	private final ValueField<ValT> d_field;
	
	/**
	 * Creates a new editor wrapping the given field.
	 * The field is placed into this editor by {@link #add(GridBagHelper)},
	 * which is called by this constructor.
	 * The given field is never used to determine this class's type.
	 * @param type
	 * The type of objects edited by this object.
	 * @param fld
	 * The underlying field that will provide the editor functionality.
	 * This constructor registers a listener on the field so that the
	 * editor is updated whenever the field's value changes.
	 */
	public ValueFieldEditor(final Class<ValT> type, final ValueField<ValT> fld) {
		super(type);
		// The field must be assigned before add(gb) below, which places d_field into this editor.
		d_field = fld;
		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();
		
		//keep the editor's value in step with every change of the field
		d_field.addValueListener(ValueField.VAL_CHANGE,
				e-> setValue(d_field.getValue()));
		// The listener only reacts to later changes, so the field's current value is copied once
		// here.
		setValue(d_field.getValue());
	}
	
	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_field, GridBagHelper.Fill.HORIZONTAL);
	}
	
	protected void loadValue(ValT value) {
		d_field.setValue(value); //listening avoids conflicts
	}

	@Override
	protected ValT saveValue() {
		return d_field.getValue(); //listening makes this sync
	}
	
}
