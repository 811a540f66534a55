// Small replacement of the vendor class thunderheadeng.gui.Modifiable, written from its callers.
package thunderheadeng.gui;

/** Something whose edits are tracked by a modified flag. */
public interface Modifiable {
    void setModified(boolean modified);

    boolean isModified();
}
