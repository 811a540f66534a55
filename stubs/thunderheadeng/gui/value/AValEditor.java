// Small replacement of the vendor class thunderheadeng.gui.value.AValEditor, written from its callers.
package thunderheadeng.gui.value;

import thunderheadeng.gui.guiPanel;

public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
}
