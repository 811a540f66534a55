// Small replacement of the vendor class thunderheadeng.gui.animate.IAnimView, written from its callers.
package thunderheadeng.gui.animate;


public interface IAnimView {
}
