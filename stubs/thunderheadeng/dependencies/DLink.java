// Small replacement of the vendor class thunderheadeng.dependencies.DLink, written from its callers.
package thunderheadeng.dependencies;

public enum DLink {
}
