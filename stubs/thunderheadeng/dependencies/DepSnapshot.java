// Small replacement of the vendor class thunderheadeng.dependencies.DepSnapshot, written from its callers.
package thunderheadeng.dependencies;

public class DepSnapshot {
}
