/*
 * Yes/No combo editor. When inverted, the value is flipped with XOR on both load and save, so a
 * stored false shows as Yes. A null value skips the flip and shows as no selection.
 */
package merlin.gui.value;

import merlin.Intl;

import thunderheadeng.util.Pair;

public class BooleanValEditor extends DiscreteValEditor<Boolean> {
	private static final long serialVersionUID = 1L;
	private final boolean d_inverted;
	
	public BooleanValEditor() {
		this(false);
	}
	public BooleanValEditor(boolean inverted) {
		this(inverted, Intl.intl("Yes"), Intl.intl("No"));
	}
	public BooleanValEditor(boolean inverted, String trueDesc, String falseDesc) {
		super(Boolean.class, v->{
			String name = v ? trueDesc : falseDesc;
			return new Pair<>(name, null);
		}, new Boolean[]{true,false});
		d_inverted = inverted;
	}
	
	@Override
	protected void loadValue(Boolean value) {
		if (value == null) super.loadValue(value);
		else super.loadValue(value ^ d_inverted);
	}
	@Override
	protected Boolean saveValue() {
		Boolean val = super.saveValue();
		return val == null ? null : (val ^ d_inverted);
	}
}
