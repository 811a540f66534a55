// Small replacement of the vendor class thunderheadeng.geometry.search.Containment, written from its callers.
package thunderheadeng.geometry.search;

/** How a bounding volume lies against a search region; positive when at least part of it is in the region. */
public enum Containment {
    INSIDE(true), INTERSECTS(true), OUTSIDE(false);

    public final boolean positive;

    Containment(boolean positive) {
        this.positive = positive;
    }
}
