// Small replacement of the vendor class thunderheadeng.geometry.objs.BGImageXform, written from its callers.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Placement of a background image: its anchor pixel sits at the model anchor, pixels A and B are
 * distABModel apart in the model, and the image turns by abAngle (radians) about the anchor.
 * Missing pixels (null) or a NaN distance leave the scale at 1.
 */
public class BGImageXform implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point2d anchorImage;
    public final Point3d anchorModel;
    public final Point2d aImage, bImage;
    public final double distABModel;
    public final double abAngle;

    public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel, double angle) {
        this.anchorImage = anchorImage;
        this.anchorModel = anchorModel;
        this.aImage = aImage;
        this.bImage = bImage;
        this.distABModel = distABModel;
        this.abAngle = angle;
    }
}
