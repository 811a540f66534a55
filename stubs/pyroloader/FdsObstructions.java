// Small working replacement of the fire-model loader's reading of an .fds file, written from its
// callers: the &OBST records (XB=x0,x1,y0,y1,z0,z1 and ID) become boxes; nothing else is read.
package pyroloader;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The obstructions of an .fds file: one box object for each &OBST record. */
class FdsObstructions implements IPyroDataStore {
    /** A namelist record: &OBST, its values (quoted text may hold a slash), up to its closing slash. */
    private static final Pattern OBST = Pattern.compile("&OBST\\b((?:'[^']*'|\"[^\"]*\"|[^'\"/])*)/",
            Pattern.CASE_INSENSITIVE);
    private static final String NUM = "([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[EeDd][-+]?\\d+)?)";
    private static final Pattern XB = Pattern.compile("\\bXB\\s*=\\s*" + String.join("\\s*,\\s*", Collections.nCopies(6, NUM)),
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ID = Pattern.compile("\\bID\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")", Pattern.CASE_INSENSITIVE);

    private final List<IPyroGeomSrc> d_objs = new ArrayList<>();

    /** Reads the &OBST records of the file; a record without XB is left out. */
    FdsObstructions(String filename) throws IOException {
        Matcher rec = OBST.matcher(Files.readString(Path.of(filename), StandardCharsets.ISO_8859_1));
        while (rec.find()) {
            Matcher xb = XB.matcher(rec.group(1));
            if (!xb.find())
                continue;
            double[] v = new double[6];
            for (int i = 0; i < 6; i++)
                v[i] = Double.parseDouble(xb.group(i + 1).replaceAll("[Dd]", "E"));
            Matcher id = ID.matcher(rec.group(1));
            String name = !id.find() ? "OBST" : id.group(1) != null ? id.group(1) : id.group(2);
            d_objs.add(new Obst(name, new Box(new PyroPoint3d(Math.min(v[0], v[1]), Math.min(v[2], v[3]), Math.min(v[4], v[5])),
                    new PyroPoint3d(Math.max(v[0], v[1]), Math.max(v[2], v[3]), Math.max(v[4], v[5])))));
        }
    }

    @Override
    public Collection<IPyroSurface> getSurfaces() {
        return Collections.emptyList();
    }

    @Override
    public Collection<IPyroGeomSrc> getGeomObjs() {
        return d_objs;
    }

    /** An obstruction (type 3): one box node, its faces drawn white. */
    private static final class Obst implements IPyroGeomSrc {
        private final String d_name;
        private final Node d_node;

        Obst(String name, Box box) {
            d_name = name;
            d_node = new Node(box);
        }

        @Override public int getType() { return 3; }
        @Override public String getName() { return d_name; }
        @Override public Collection<IPyroGeomSrc> getChildren() { return Collections.emptyList(); }
        @Override public IPyroGeomNode getGeomRoot() { return d_node; }
        @Override public IPyroPrimProps[] getPrimProps() { return new IPyroPrimProps[] { FaceProps.WHITE }; }
        @Override public IPyroSurface[] getSurfaces() { return new IPyroSurface[0]; }
    }

    /** The node of a box: no transform, no children, no per-face elements. */
    private static final class Node implements IPyroGeomNode {
        private static final double[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        private final Box d_box;

        Node(Box box) {
            d_box = box;
        }

        @Override public IPyroGeom getGeom() { return d_box; }
        @Override public double[] getTransform() { return IDENTITY.clone(); }
        @Override public IPyroGeomNode[] getChildren() { return new IPyroGeomNode[0]; }

        /** An empty array of elements for each face. */
        @SuppressWarnings("unchecked")
        @Override
        public <T> T[][] getElements(double[] parentXform, Elem<T> elem, List<IPyroPrimProps> props) {
            return (T[][]) Array.newInstance(elem.type, d_box.getNumPrims(), 0);
        }

        @Override
        public Map<String, PyroPoint2d[][]> getUVElements(double[] parentXform, List<IPyroPrimProps> props) {
            return Collections.emptyMap();
        }
    }

    /** A box (type 4) from its min to its max corner: six faces, facing out, in the usual order. */
    private static final class Box implements IPyroGeom {
        private final PyroPoint3d[] d_corners;

        Box(PyroPoint3d min, PyroPoint3d max) {
            d_corners = new PyroPoint3d[] { min, max };
        }

        @Override public int getType() { return 4; }
        @Override public int getSubType() { return 0; }
        @Override public int getNumPrims() { return 6; }
        @Override public PyroPoint3d[] getCorners() { return d_corners.clone(); }
        @Override public int getFaceSwizzle() { return 0; }
        @Override public boolean isCW() { return false; }
        @Override public PyroPoint3d[][] getLoops() { return new PyroPoint3d[0][]; }
        @Override public Collection<? extends IPyroGeom> getChildren() { return Collections.emptyList(); }
        @Override public PyroPoint3d[] getVerts() { return new PyroPoint3d[0]; }
        @Override public int[] getIndices() { return new int[0]; }
    }

    /** How the faces of an obstruction are drawn: a plain colour, no material. */
    private enum FaceProps implements IPyroPrimProps {
        WHITE;

        @Override public Type getType() { return Type.FACE; }
        @Override public Color getColor() { return Color.WHITE; }
        @Override public double getPointSize() { return 1; }
        @Override public double getEdgeWidth() { return 1; }
        @Override public int getEdgeStipple() { return 0; }
        @Override public IPyroSurface getMaterial() { return null; }
    }
}
