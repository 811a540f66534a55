// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.in.CadImportUI), written from its callers.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.WarningReport;

/** The import options of CAD files, and reading the file they name. */
public class CadImportUI {
    public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<>("CadImportUI.FILE", null);
    /** The length unit the file's coordinates are in. */
    public static final IPropertySet.Prop<IUnitSrc> LENGTH_UNIT_SRC = new IPropertySet.Prop<>("CadImportUI.LENGTH_UNIT_SRC", null);
    /** Moves the imported geometry (in the destination unit). */
    public static final IPropertySet.Prop<Vector3d> DEF_OFFSET = new IPropertySet.Prop<>("CadImportUI.DEF_OFFSET", null);
    /** Makes the application's material of an imported material. */
    public static final IPropertySet.Prop<BiFunction<String, IMatAttrs, IMaterial>> MAT_FACTORY =
            new IPropertySet.Prop<>("CadImportUI.MAT_FACTORY", null);
    @SuppressWarnings("rawtypes")
    public static final IPropertySet.Prop<WarningReport> WARNINGS = new IPropertySet.Prop<>("CadImportUI.WARNINGS", null);
    public static final IPropertySet.Prop<Boolean> INCLUDE_ELEMENT_SUBTRACTIONS =
            new IPropertySet.Prop<>("CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS", false);
    /** Color of a quad added under the imported geometry; null: none. */
    public static final IPropertySet.Prop<Color> BACKGROUND_QUAD = new IPropertySet.Prop<>("CadImportUI.BACKGROUND_QUAD", null);

    private CadImportUI() {
    }

    /** The options cards of the import wizard: the formats read here have no options to choose. */
    public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet options) {
        return null;
    }

    public static void cleanup(IPropertySet options) {
        options.remove(INCLUDE_ELEMENT_SUBTRACTIONS);
        options.remove(BACKGROUND_QUAD);
    }

    /** Reads the file of the options into its node tree. */
    public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet options) throws IOException {
        File f = options.get(FILE);
        if (f == null)
            throw new IOException("No file to import.");
        IUnitSrc src = options.get(LENGTH_UNIT_SRC);
        Unit srcUnit = src == null ? null : src.getUnit();
        Unit dstUnit = options.get(IGeomImportSession.DST_LENGTH_UNIT);
        return CadImporter.read(f, srcUnit, dstUnit, options.get(DEF_OFFSET), options.get(MAT_FACTORY)).getRootNodes();
    }

    /** The nodes the filter accepts, with the accepted nodes among their children, recursively. */
    public static Collection<IGeomImportSession.Node> filter(Collection<IGeomImportSession.Node> nodes,
            Predicate<IGeomImportSession.Node> filter) {
        List<IGeomImportSession.Node> result = new ArrayList<>();
        for (IGeomImportSession.Node n : nodes)
            if (filter.test(n))
                result.add(n.withChildren(new ArrayList<>(filter(n.children, filter))));
        return result;
    }

    /** The background quad the options ask for, under the bounds given; null when none is asked for. */
    public static DisplayGeom createBackgroundQuad(IPropertySet options, Supplier<AABox> bounds) {
        Color c = options.get(BACKGROUND_QUAD);
        return c == null ? null : createBackgroundQuad(bounds.get(), c);
    }

    /** A horizontal quad covering the bounds, at their bottom. */
    public static DisplayGeom createBackgroundQuad(AABox bounds, Color color) {
        Point3d min = bounds.getMin(), max = bounds.getMax();
        Point3d[] pts = { new Point3d(min.x, min.y, min.z), new Point3d(max.x, min.y, min.z),
                new Point3d(max.x, max.y, min.z), new Point3d(min.x, max.y, min.z) };
        Mesh quad = new Mesh(pts, new int[] { 0, 1, 2, 0, 2, 3 }, (byte) 2);
        return new DisplayGeom(GeomNodeUtil.newNode(quad), new UniformProps(new IPrimProps.Face(color, null, 0)));
    }
}
