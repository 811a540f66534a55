// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.in.CadImporter), written
// from its callers. The host's formats are not available; it reads one plain format itself: Wavefront OBJ text
// (v/f/o/g/usemtl lines, with Kd colors from the mtllib file), so importing geometry can be tried.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.stage.FileChooser;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.PropsBuilder;

/** Reads CAD files into node trees. */
public class CadImporter {
    /** Mesh type of triangle lists. */
    private static final byte TRIANGLES = 2;
    private static final Color DEF_COLOR = new Color(204, 204, 204);

    private CadImporter() {
    }

    /** The file formats it reads. */
    public static FileChooser.ExtensionFilter[] getSupportedFileFormats() {
        return new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter("Wavefront OBJ (*.obj)", "*.obj") };
    }

    /** Whether a file is of a format it reads. */
    public static boolean isSupported(File f) {
        return f.getName().toLowerCase().endsWith(".obj");
    }

    /**
     * Reads a file: one node per object or group, its faces triangulated, coordinates converted
     * from srcUnit to dstUnit and moved by offset; materials come from matFactory (may be null).
     */
    public static IGeomImportSession read(File f, Unit srcUnit, Unit dstUnit, Vector3d offset,
            BiFunction<String, IMatAttrs, IMaterial> matFactory) throws IOException {
        if (!isSupported(f))
            throw new IOException("Unsupported file format: " + f.getName());
        double scale = srcUnit == null || dstUnit == null ? 1 : dstUnit.fromStandard(srcUnit.toStandard(1));
        List<Point3d> verts = new ArrayList<>();
        Map<String, List<int[]>> groups = new LinkedHashMap<>();
        Map<String, List<String>> groupMats = new HashMap<>();
        Map<String, Color> mtlColors = new HashMap<>();
        String group = stripExt(f.getName()), mat = null;
        int lineNo = 0;
        try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
            String line;
            while ((line = in.readLine()) != null) {
                lineNo++;
                line = line.trim();
                while (line.endsWith("\\")) {
                    String next = in.readLine();
                    lineNo++;
                    line = line.substring(0, line.length() - 1) + " " + (next == null ? "" : next.trim());
                }
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] t = line.split("\\s+");
                try {
                    switch (t[0]) {
                    case "v":
                        Point3d p = new Point3d(Double.parseDouble(t[1]) * scale, Double.parseDouble(t[2]) * scale,
                                Double.parseDouble(t[3]) * scale);
                        if (offset != null)
                            p.add(offset);
                        verts.add(p);
                        break;
                    case "f": {
                        int[] face = new int[t.length - 1];
                        for (int m = 1; m < t.length; m++) {
                            int ix = Integer.parseInt(t[m].split("/")[0]);
                            face[m - 1] = ix < 0 ? verts.size() + ix : ix - 1;
                            if (face[m - 1] < 0 || face[m - 1] >= verts.size())
                                throw new IOException(f.getName() + ":" + lineNo + ": vertex " + ix + " not defined");
                        }
                        if (face.length >= 3) {
                            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(face);
                            groupMats.computeIfAbsent(group, g -> new ArrayList<>()).add(mat);
                        }
                        break;
                    }
                    case "o":
                    case "g":
                        group = t.length > 1 ? line.substring(t[0].length()).trim() : stripExt(f.getName());
                        break;
                    case "usemtl":
                        mat = t.length > 1 ? t[1] : null;
                        break;
                    case "mtllib":
                        readMtl(new File(f.getParentFile(), line.substring(t[0].length()).trim()), mtlColors);
                        break;
                    default:
                        // normals, texture coordinates, lines and smoothing groups are not used
                        break;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    throw new IOException(f.getName() + ":" + lineNo + ": bad line: " + line);
                }
            }
        }
        Map<String, IMaterial> materials = new HashMap<>();
        List<IGeomImportSession.Node> nodes = new ArrayList<>();
        long id = 1;
        Point3d[] points = verts.toArray(new Point3d[0]);
        for (Map.Entry<String, List<int[]>> g : groups.entrySet()) {
            List<int[]> faces = g.getValue();
            List<String> mats = groupMats.get(g.getKey());
            List<Integer> tris = new ArrayList<>();
            PropsBuilder props = new PropsBuilder();
            for (int m = 0; m < faces.size(); m++) {
                int[] face = faces.get(m);
                String matName = mats.get(m);
                Color c = matName != null && mtlColors.containsKey(matName) ? mtlColors.get(matName) : DEF_COLOR;
                IMaterial imat = null;
                if (matName != null && matFactory != null)
                    imat = materials.computeIfAbsent(matName, n -> matFactory.apply(n,
                            new MatAttrs().applyColor(MatChannel.DIFFUSE, c)
                                    .applyRedirect(MatChannel.AMBIENT, MatChannel.DIFFUSE)));
                for (int k = 1; k + 1 < face.length; k++) {
                    tris.add(face[0]);
                    tris.add(face[k]);
                    tris.add(face[k + 1]);
                    props.add(new IPrimProps.Face(c, imat, 0));
                }
            }
            int[] ix = new int[tris.size()];
            for (int m = 0; m < ix.length; m++)
                ix[m] = tris.get(m);
            DisplayGeom dg = new DisplayGeom(GeomNodeUtil.newNode(new Mesh(points, ix, TRIANGLES)),
                    props.finalizeProps());
            IGeomImportSession.Props nprops = new IGeomImportSession.Props();
            nprops.nodeType = "OBJ";
            nodes.add(new IGeomImportSession.Node(id++, g.getKey(), TransformUtil.IDENTITY_INFO, dg, nprops,
                    new ArrayList<>()));
        }
        return () -> nodes;
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Reads the diffuse colors (Kd) of a material library; a missing file gives none. */
    private static void readMtl(File f, Map<String, Color> colors) {
        if (!f.isFile())
            return;
        try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
            String line, name = null;
            while ((line = in.readLine()) != null) {
                String[] t = line.trim().split("\\s+");
                if (t[0].equals("newmtl") && t.length > 1)
                    name = t[1];
                else if (t[0].equals("Kd") && t.length > 3 && name != null)
                    colors.put(name, new Color(clamp(t[1]), clamp(t[2]), clamp(t[3])));
            }
        } catch (IOException | NumberFormatException e) {
            // colors stay default
        }
    }

    private static float clamp(String s) {
        return Math.max(0f, Math.min(1f, Float.parseFloat(s)));
    }
}
