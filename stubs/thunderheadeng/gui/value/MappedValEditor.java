// Small replacement of the vendor class thunderheadeng.gui.value.MappedValEditor, written from its callers.
package thunderheadeng.gui.value;


public abstract class MappedValEditor<K,V> extends AValEditor<K> {
}
