// Small replacement of the vendor class thunderheadeng.gui.IAdditionalLogParams, written from its callers.
package thunderheadeng.gui;

import java.util.List;

/** Adds the program's own lines (settings in use...) to a crash log. */
public interface IAdditionalLogParams {
    void getAdditionalParams(List<String> params);
}
