package merlin.gui.value;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;

/**
 * Dummy value editor that returns the constant value passed for all operations
 **/
public class FixedValEditor<T> extends AValEditor<T>
{
	private static final long serialVersionUID = -5064462759670817961L;
	
	private final T d_value;
	
	/**
	 * Every save returns this value, whatever was loaded, and no UI is added.
	 */
	public FixedValEditor(Class<T> type, T value)
	{
		super(type);
		d_value = value;
	}

	@Override
	public void add(GridBagHelper gb) {}

	/**
	 * Loaded values are ignored, so saving never reflects them.
	 */
	protected void loadValue(T value) {}

	@Override
	protected T saveValue()
	{
		return d_value;
	}

}
