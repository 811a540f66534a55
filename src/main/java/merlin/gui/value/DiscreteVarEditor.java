/*
 * Edits variants whose values come from a fixed set, with each value paired with a display label
 * kept in insertion order. describe turns a constant or discrete variant into a short localized
 * summary using the label of its value, and returns null for any other variant. load and save cast
 * the panel to DefaultVarEditorPnl, so they expect a panel made by getEditorPanel.
 */
package merlin.gui.value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

public class DiscreteVarEditor<ValType> implements IVariantEditor<ValType>
{
	private final Map<ValType, String> d_vals;
	
	public DiscreteVarEditor(Object... args)
	{
		// Arguments alternate value then label, so (1, "On", 0, "Off") maps 1 to On and 0 to Off,
		// in that order.
		this(DiscreteVarEditor.toMap(args));
	}
	
	public DiscreteVarEditor(Map<ValType, String> vals)
	{
		d_vals = vals;
	}
	
	private static <ValType> Map<ValType, String> toMap(Object... args)
	{
		// With assertions off, an odd count fails with an index error when the last label is read.
		// A repeated value keeps its first position but takes the later label.
		assert args.length % 2 == 0;
		Map<ValType, String> map = new LinkedHashMap<>();
		
		int index = 0;
		while (index < args.length)
		{
			@SuppressWarnings("unchecked")
			ValType val = (ValType)args[index++]; 
			String alias = (String)args[index++];
			
			map.put(val, alias);
		}
		
		return map;
	}

	@Override
	public String describe(IVariant<ValType> variant)
	{
		if (variant instanceof ConstVariant<?>)
		{
			@SuppressWarnings("unchecked")
			ConstVariant<ValType> cvar = (ConstVariant<ValType>)variant;
			return String.format(Intl.intl("Always %s"), d_vals.get(cvar.value));
		}
		if (variant instanceof DiscreteVariant<?>)
		{
			@SuppressWarnings("unchecked")
			DiscreteVariant<ValType> dvar = (DiscreteVariant<ValType>)variant;
			return String.format(Intl.intl("t(0) = %s, ..."), d_vals.get(dvar.initVal));
		}
		return null;
	}

	@Override
	public guiPanel getEditorPanel(IUnitSrc timeUnit)
	{
		return DefaultVarEditorPnl.newPnl(timeUnit, d_vals, Collections.emptyList());
	}

	@Override
	public void load(guiPanel editorPanel, IVariant<ValType> variant)
	{
		@SuppressWarnings("unchecked")
		DefaultVarEditorPnl<ValType> pnl = (DefaultVarEditorPnl<ValType>)editorPanel;
		pnl.load(variant);
	}

	@Override
	public IVariant<ValType> save(guiPanel editorPanel)
	{
		@SuppressWarnings("unchecked")
		DefaultVarEditorPnl<ValType> pnl = (DefaultVarEditorPnl<ValType>)editorPanel;
		return pnl.save();
	}
}
