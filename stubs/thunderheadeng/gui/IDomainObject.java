// Small replacement of the vendor class thunderheadeng.gui.IDomainObject, written from its callers.
package thunderheadeng.gui;

/** An object that belongs to a domain (the model that holds it and hears of its changes). */
public interface IDomainObject<D> {
    D getDomain();

    void setDomain(D domain);
}
