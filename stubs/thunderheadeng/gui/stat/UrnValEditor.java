// Small replacement of the vendor class thunderheadeng.gui.stat.UrnValEditor, written from its callers.
package thunderheadeng.gui.stat;

import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.IUrn;

public class UrnValEditor<T> extends AValEditor<IUrn<T>> {
}
