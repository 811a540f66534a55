// Small replacement of the vendor class thunderheadeng.scene3d.navtools.SnapMode, written from its callers.
package thunderheadeng.scene3d.navtools;

/** How a tool's point snaps to geometry. */
public enum SnapMode {
    /** No snapping to geometry: only the constraint places the point. */
    NONE,
    /** Snaps to any geometry under the cursor. */
    ANY,
    /** Snaps only to what the filter accepts. */
    FILTERED_ONE_PASS,
    /** Snaps to what the filter accepts, or else to any geometry. */
    FILTERED_TWO_PASS
}
