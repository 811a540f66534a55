// Small replacement of the vendor class thunderheadeng.gui.IDomainObject, written from its callers.
package thunderheadeng.gui;

import thunderheadeng.util.IPropHolder;

/**
 * An object that belongs to a domain (the model that holds it and hears of its changes); it keeps
 * its values by typed property keys.
 */
public interface IDomainObject<D> extends IPropHolder {
    D getDomain();

    void setDomain(D domain);
}
