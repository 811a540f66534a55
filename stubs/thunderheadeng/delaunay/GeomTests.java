// Small replacement of the vendor class thunderheadeng.delaunay.GeomTests, written from its callers.
package thunderheadeng.delaunay;

import java.math.BigDecimal;

/**
 * Robust orientation and in-circle predicates: a floating point result is trusted when it is
 * larger than its error bound, otherwise it is recomputed exactly.
 */
public class GeomTests {
    /** Machine epsilon (half an ulp of 1). */
    protected static final double epsilon = Math.ulp(1.0) / 2;
    /** Error bound of the floating point orientation determinant. */
    protected static final double ccwerrboundA = (3.0 + 16.0 * epsilon) * epsilon;
    /** Error bound of the floating point in-circle determinant. */
    protected static final double iccerrboundA = (10.0 + 96.0 * epsilon) * epsilon;

    protected GeomTests() {}

    /** True when diff, the computed a - b, is exact or its rounding error is within errbound * |diff|. */
    protected static boolean testDiff(double a, double b, double diff, double errbound) {
        double bvirt = a - diff;
        double avirt = diff + bvirt;
        double err = (a - avirt) + (bvirt - b);
        return Math.abs(err) <= errbound * Math.abs(diff);
    }

    /** Positive when a, b, c run counter-clockwise, negative when clockwise, zero when collinear (exact sign). */
    public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy) {
        double detleft = (ax - cx) * (by - cy);
        double detright = (ay - cy) * (bx - cx);
        double det = detleft - detright;
        double detsum = Math.abs(detleft) + Math.abs(detright);
        if (Math.abs(det) > ccwerrboundA * detsum * 2) return det;
        BigDecimal acx = bd(ax).subtract(bd(cx)), bcy = bd(by).subtract(bd(cy));
        BigDecimal acy = bd(ay).subtract(bd(cy)), bcx = bd(bx).subtract(bd(cx));
        return acx.multiply(bcy).subtract(acy.multiply(bcx)).signum() * Math.max(Math.abs(det), Double.MIN_VALUE);
    }

    /** Positive when d lies inside the circle through a, b, c (counter-clockwise), negative outside, zero on it. */
    public static double incircle(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        double adx = ax - dx, ady = ay - dy, bdx = bx - dx, bdy = by - dy, cdx = cx - dx, cdy = cy - dy;
        double alift = adx * adx + ady * ady, blift = bdx * bdx + bdy * bdy, clift = cdx * cdx + cdy * cdy;
        double det = alift * (bdx * cdy - cdx * bdy) + blift * (cdx * ady - adx * cdy) + clift * (adx * bdy - bdx * ady);
        double permanent = alift * (Math.abs(bdx * cdy) + Math.abs(cdx * bdy)) + blift * (Math.abs(cdx * ady) + Math.abs(adx * cdy))
                + clift * (Math.abs(adx * bdy) + Math.abs(bdx * ady));
        if (Math.abs(det) > iccerrboundA * permanent * 2) return det;
        BigDecimal Adx = bd(ax).subtract(bd(dx)), Ady = bd(ay).subtract(bd(dy));
        BigDecimal Bdx = bd(bx).subtract(bd(dx)), Bdy = bd(by).subtract(bd(dy));
        BigDecimal Cdx = bd(cx).subtract(bd(dx)), Cdy = bd(cy).subtract(bd(dy));
        BigDecimal Al = Adx.multiply(Adx).add(Ady.multiply(Ady));
        BigDecimal Bl = Bdx.multiply(Bdx).add(Bdy.multiply(Bdy));
        BigDecimal Cl = Cdx.multiply(Cdx).add(Cdy.multiply(Cdy));
        BigDecimal d = Al.multiply(Bdx.multiply(Cdy).subtract(Cdx.multiply(Bdy)))
                .add(Bl.multiply(Cdx.multiply(Ady).subtract(Adx.multiply(Cdy))))
                .add(Cl.multiply(Adx.multiply(Bdy).subtract(Bdx.multiply(Ady))));
        return d.signum() * Math.max(Math.abs(det), Double.MIN_VALUE);
    }

    private static BigDecimal bd(double v) {
        return new BigDecimal(v);
    }
}
