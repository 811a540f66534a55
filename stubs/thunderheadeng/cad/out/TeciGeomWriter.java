// Small replacement of the vendor class thunderheadeng.cad.out.TeciGeomWriter, written from its callers. The
// vendor's binary layout is not known; it writes the same content as a plain text file (described below).
package thunderheadeng.cad.out;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Writes the geometry shown with results: a tree of objects (groups, generic and reference
 * geometry) with their triangles and colors, and the background images.
 * <p>
 * Text layout: a line "TECIGEOM 1"; per object "object id parentId type name", an "fds" line of
 * its FDS ids, "tris n" and n lines of nine coordinates and an RGBA color; per image "image name",
 * its opacity, sixteen matrix values (row by row) and its file name; "end".
 */
public class TeciGeomWriter {
    public enum Type {
        GENERIC, REF_GEOM, GROUP
    }

    /** Tessellation errors for curves and curved faces. */
    public static class Options {
        public final double edgeError, faceError;

        public Options(double edgeError, double faceError) {
            this.edgeError = edgeError;
            this.faceError = faceError;
        }
    }

    /** An object to write. */
    public interface IObject {
        String getName();

        long getId();

        long getParentId();

        Collection<Integer> getFDSRepIds();

        DisplayGeom getDisplay();

        Type getType();
    }

    /** A background image to write. */
    public interface BGImage {
        Matrix4d getLWXform();

        float getOpacity();

        String getName();

        IImage getImage();
    }

    private TeciGeomWriter() {
    }

    public static void writeVis(File f, Options opts, List<? extends IObject> objects,
            Collection<? extends BGImage> images) throws IOException {
        try (PrintWriter out = new PrintWriter(f, StandardCharsets.UTF_8.name())) {
            out.println("TECIGEOM 1");
            for (IObject obj : objects) {
                out.printf(Locale.ROOT, "object %d %d %s %s%n", obj.getId(), obj.getParentId(), obj.getType(),
                        obj.getName());
                StringBuilder fds = new StringBuilder("fds");
                for (Integer id : obj.getFDSRepIds())
                    fds.append(' ').append(id);
                out.println(fds);
                DisplayGeom dg = obj.getDisplay();
                IGeom geom = dg == null || dg.node == null ? null : dg.node.flatten().getLocalGeom();
                List<Triangle> tris = geom == null ? java.util.Collections.emptyList()
                        : GeomUtil.convertToTriangles(opts.faceError, geom);
                out.println("tris " + tris.size());
                IPrimProps props = dg == null || dg.props == null ? IPrimProps.DEF : dg.props.get(0);
                Color c = props.getColor() == null ? Color.WHITE : props.getColor();
                for (Triangle t : tris) {
                    for (Point3d p : new Point3d[] { t.p1, t.p2, t.p3 })
                        out.printf(Locale.ROOT, "%s %s %s ", p.x, p.y, p.z);
                    out.printf("%d %d %d %d%n", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
                }
            }
            for (BGImage img : images) {
                out.println("image " + img.getName());
                out.printf(Locale.ROOT, "%s%n", img.getOpacity());
                Matrix4d m = img.getLWXform();
                double[] row = new double[4];
                StringBuilder sb = new StringBuilder();
                for (int r = 0; r < 4; r++) {
                    m.getRow(r, row);
                    for (double v : row)
                        sb.append(v).append(' ');
                }
                out.println(sb.toString().trim());
                out.println(img.getImage() == null ? "" : img.getImage().getFilename());
            }
            out.println("end");
            if (out.checkError())
                throw new IOException("Could not write " + f);
        }
    }
}
