/*
 * Adapts an editor for single values of T into an editor for urns of T, passing component, layout
 * and listener calls straight through. Reading wraps the inner editor's value in a new Urn;
 * writing gives the inner editor the value UrnUtil.getDominant picks from the urn.
 */
package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

public class UrnToBallEditor<T> implements IValEditor<IUrn<T>> {
	private final IValEditor<T> d_editor;
	
	public UrnToBallEditor(IValEditor<T> editor) {
		d_editor = editor;
	}

	@Override
	public Class<IUrn<T>> getType() {
		// The detour through Class<?> is needed because IUrn.class is a raw Class and cannot be
		// cast straight to a parameterized one.
		return (Class<IUrn<T>>) (Class<?>) IUrn.class;
	}

	@Override
	public IUrn<T> getValue(){
		var val = d_editor.getValue();
		return val == null ? null : new Urn<>(d_editor.getValue());
	}

	@Override
	public void setValue(IUrn<T> value) {
		d_editor.setValue(value == null ? null : UrnUtil.getDominant(value));
	}

	@Override
	public JComponent getComponent() {
		return d_editor.getComponent();
	}

	@Override
	public void add(GridBagHelper gb) {
		d_editor.add(gb);
	}

	@Override
	public void addValueListener(PropertyChangeListener listener) {
		d_editor.addValueListener(listener);
	}

	@Override
	public void removeValueListener(PropertyChangeListener listener) {
		d_editor.removeValueListener(listener);
	}

	@Override
	public PropertyChangeListener[] getValueListeners() {
		return d_editor.getValueListeners();
	}
	
}
