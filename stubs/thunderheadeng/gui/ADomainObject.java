// Small replacement of the vendor class thunderheadeng.gui.ADomainObject, written from its callers.
package thunderheadeng.gui;

import java.io.Serializable;

public abstract class ADomainObject<T> implements IDomainObject<T>, Serializable {
}
