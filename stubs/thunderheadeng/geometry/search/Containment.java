// Small replacement of the vendor class thunderheadeng.geometry.search.Containment, written from its callers.
package thunderheadeng.geometry.search;

/** How a bounding volume lies against a search region. */
public enum Containment {
    INSIDE, INTERSECTS, OUTSIDE;
}
