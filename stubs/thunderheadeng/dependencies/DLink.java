// Small replacement of the vendor enum thunderheadeng.dependencies.DLink, written from its callers.
package thunderheadeng.dependencies;

/**
 * How a dependent relies on what it depends on, when that is deleted: WEAK (the reference is
 * cleared), STRONG (the dependent is deleted too), REQUIRED (the depended-on object is kept).
 */
public enum DLink {
    WEAK, STRONG, REQUIRED
}
