// Small replacement of the vendor class thunderheadeng.gui.IPropEditor, written from its callers.
package thunderheadeng.gui;


public interface IPropEditor<T> {
}
