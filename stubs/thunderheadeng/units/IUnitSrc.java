// Small replacement of the vendor interface thunderheadeng.units.IUnitSrc, written from its callers.
package thunderheadeng.units;

public interface IUnitSrc {
}
