// Small replacement of the vendor class thunderheadeng.gui.IListenerStripper, written from its callers.
package thunderheadeng.gui;

/** Listeners taken off a component (see guiUtil.stripListeners); {@link #restore()} puts them back. */
public interface IListenerStripper {
    void restore();
}
