// Small replacement of the vendor class thunderheadeng.gui.format.AFormat, written from its callers.
package thunderheadeng.gui.format;

import java.text.Format;

public abstract class AFormat<T> extends Format {
}
