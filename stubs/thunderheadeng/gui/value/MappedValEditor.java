// Small replacement of the vendor class thunderheadeng.gui.value.MappedValEditor, written from its callers.
package thunderheadeng.gui.value;

import java.util.function.Function;

import thunderheadeng.gui.GridBagHelper;

/**
 * Editor of values of type K made through an editor of values of type V: toOuter turns the inner
 * value into K, toInner a K into the inner value.
 */
public class MappedValEditor<K, V> extends AValEditor<K> {
    private static final long serialVersionUID = 1L;

    private final IValEditor<V> d_inner;
    private final Function<V, K> d_toOuter;
    private final Function<K, V> d_toInner;

    public MappedValEditor(Class<K> type, IValEditor<V> inner, Function<V, K> toOuter, Function<K, V> toInner) {
        super(type);
        d_inner = inner;
        d_toOuter = toOuter;
        d_toInner = toInner;
        registerEd(inner);
        GridBagHelper gb = new GridBagHelper(this, false);
        add(gb);
        gb.finalizeRows();
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(d_inner.getComponent(), new double[] { 1.0, 1.0 });
    }

    @Override
    protected void loadValue(K value) {
        d_inner.setValue(value == null ? null : d_toInner.apply(value));
    }

    @Override
    protected K saveValue() {
        V v = d_inner.getValue();
        return v == null ? null : d_toOuter.apply(v);
    }
}
