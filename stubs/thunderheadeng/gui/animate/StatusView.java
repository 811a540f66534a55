// Small replacement of the vendor class thunderheadeng.gui.animate.StatusView, written from its callers.
package thunderheadeng.gui.animate;


public class StatusView implements IAnimView {
}
