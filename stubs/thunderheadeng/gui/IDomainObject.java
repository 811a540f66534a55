// Small replacement of the vendor class thunderheadeng.gui.IDomainObject, written from its callers.
package thunderheadeng.gui;


public interface IDomainObject<T> {
}
