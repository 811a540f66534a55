// Small replacement of the vendor class thunderheadeng.gui.IEditor, written from its callers.
package thunderheadeng.gui;


public interface IEditor<T> {
}
