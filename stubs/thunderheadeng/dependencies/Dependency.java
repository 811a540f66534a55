// Small replacement of the vendor class thunderheadeng.dependencies.Dependency, written from its callers.
package thunderheadeng.dependencies;

public class Dependency {
}
