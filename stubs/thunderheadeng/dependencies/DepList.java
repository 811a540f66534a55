// Small replacement of the vendor class thunderheadeng.dependencies.DepList, written from its callers.
package thunderheadeng.dependencies;

public class DepList {
}
