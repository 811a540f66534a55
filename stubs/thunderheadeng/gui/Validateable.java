// Small replacement of the vendor class thunderheadeng.gui.Validateable, written from its callers.
package thunderheadeng.gui;

/** A component whose entries can be checked before they are used. */
public interface Validateable {
    /**
     * @param showWarn tell the user what is wrong
     * @param allowModify the entries may be corrected in place
     * @return true when the entries are valid
     */
    boolean validateData(boolean showWarn, boolean allowModify);
}
