// Small replacement of the vendor class thunderheadeng.gui.ImageFilterToBufferedImageOp, written from its callers.
package thunderheadeng.gui;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.RGBImageFilter;

/** Applies an RGB image filter (such as a gray filter) as a BufferedImageOp, pixel by pixel. */
public class ImageFilterToBufferedImageOp implements BufferedImageOp {

    private final RGBImageFilter d_filter;

    public ImageFilterToBufferedImageOp(RGBImageFilter filter) {
        d_filter = filter;
    }

    @Override
    public BufferedImage filter(BufferedImage src, BufferedImage dest) {
        if (dest == null)
            dest = createCompatibleDestImage(src, null);
        for (int y = 0; y < src.getHeight(); y++)
            for (int x = 0; x < src.getWidth(); x++)
                dest.setRGB(x, y, d_filter.filterRGB(x, y, src.getRGB(x, y)));
        return dest;
    }

    @Override
    public Rectangle2D getBounds2D(BufferedImage src) {
        return src.getRaster().getBounds();
    }

    @Override
    public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
        return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
        if (dstPt == null)
            dstPt = new Point2D.Double();
        dstPt.setLocation(srcPt);
        return dstPt;
    }

    @Override
    public RenderingHints getRenderingHints() {
        return null;
    }
}
