// Small replacement of the vendor interface thunderheadeng.dependencies.IDirectDependent, written from its callers.
package thunderheadeng.dependencies;

public interface IDirectDependent<D> {
}
