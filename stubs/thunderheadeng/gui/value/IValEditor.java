// Small replacement of the vendor class thunderheadeng.gui.value.IValEditor, written from its callers.
package thunderheadeng.gui.value;


public interface IValEditor<T> {
}
