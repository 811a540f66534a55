// Small replacement of the vendor class thunderheadeng.geometry.objs.BGImageXform, written from its callers.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;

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

    /** Image pixels (x, y) to model coordinates. */
    public Matrix4d toMatrix() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        Point3d am = anchorModel != null ? anchorModel : new Point3d();
        m.setTranslation(new Vector3d(am));
        double scale = 1;
        if (aImage != null && bImage != null && !aImage.equals(bImage) && !Double.isNaN(distABModel) && distABModel != 0)
            scale = distABModel / aImage.distance(bImage);
        m.mul(Util.scaleMat(scale, scale, 1));
        m.mul(Util.rotMat(0, 0, 1, Double.isNaN(abAngle) ? 0 : abAngle));
        if (anchorImage != null) m.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0));
        return m;
    }
}
