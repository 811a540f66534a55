// Small replacement of the vendor class thunderheadeng.scene3d.navtools.SnapInfo, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.IsectInfo;

/** Where a tool's point snapped: the cursor, the geometry hits and the constrained hits. */
public class SnapInfo {
    /** The cursor position, in component pixels. */
    public final Point2d referenceSnapSc;
    /** The point the tool uses. */
    public final Point3d referenceSnap;
    /** Hits on geometry under the cursor, nearest first. */
    public final Collection<IsectInfo> snaps;
    /** The hits moved onto the tool's constraint. */
    public final Collection<IsectInfo> constrained;

    public SnapInfo(Point2d referenceSnapSc, Point3d referenceSnap,
            Collection<IsectInfo> snaps,
            Collection<IsectInfo> constrained) {
        this.referenceSnapSc = referenceSnapSc == null ? null : new Point2d(referenceSnapSc);
        this.referenceSnap = referenceSnap == null ? null : new Point3d(referenceSnap);
        this.snaps = snaps == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(snaps));
        this.constrained = constrained == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(constrained));
    }

    /** Whether the cursor is on geometry. */
    public boolean isSnapped() {
        return !snaps.isEmpty();
    }

    /** The constrained hits, or the geometry hits when there is no constraint. */
    public Collection<IsectInfo> getFinalSnaps() {
        return constrained.isEmpty() ? snaps : constrained;
    }

    /** The first final hit, or null. */
    public IsectInfo getFinalSnap() {
        List<IsectInfo> l = new ArrayList<>(getFinalSnaps());
        return l.isEmpty() ? null : l.get(0);
    }

    /** Where the final hit is, or the reference point when nothing was hit. */
    public Point3d getFinalSnapLocation() {
        IsectInfo ii = getFinalSnap();
        return ii != null ? new Point3d(ii.isectPoint) : referenceSnap == null ? null : new Point3d(referenceSnap);
    }

    @Override
    public String toString() {
        return "snap " + referenceSnap + " (" + snaps.size() + " hits, " + constrained.size() + " constrained)";
    }
}
