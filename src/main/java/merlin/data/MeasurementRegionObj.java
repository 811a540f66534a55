package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;

/**
 * Measurement region stored as an axis-aligned box. Its JSON form is cached in d_json and rebuilt
 * whenever the box or the name changes.
 */
public class MeasurementRegionObj
        extends NamedMerlinObj
        implements ICompElement, Cloneable, IRestorable, IMerlinGeomSrc,
        IGetJson, IDirectDependent<MerlinData> {
    static final long serialVersionUID = 1L;

    /**
     * Read-only property: getProperty returns the XY area for it, and setProperty ignores it.
     */
    public static final Object MSR_AREA = "MeasurementRegionObj.MSR_AREA";

    public static final Set<Object> PROP_TYPES =
            Sets.fromArrayHS(NAME, MerlinData.VISIBILITY, MerlinData.ENABLED,
                    MerlinData.TAGS, MSR_AREA);

    private boolean d_visible = true;
    private boolean d_enabled = true;

    /**
     * Kept non-null. Serialized forms can still bring back null here, which readObject replaces
     * with the empty set.
     */
    private Set<Tag> d_tags = Collections.emptySet();

    private AABox d_box;
    /**
     * Cached output of constructJson. The constructor, setName and setGeom rebuild it, and
     * restoreFrom copies it, so it must not be edited on its own.
     */
    private String d_json;

    public MeasurementRegionObj(AABox box, String name) {
        super(name);
        d_box = box;
        // Runs after super(name) and the box assignment, because the JSON reads both. A null box
        // fails here.
        constructJson();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // correct null tags set on deserialization
        if (d_tags == null) {
            d_tags = Collections.emptySet();
        }
    }

    /**
     * Builds a single-entry "density-regions" array. min and max are the toString text of the box
     * corners, not numeric JSON values.
     */
    private void constructJson() {
        // {"density-regions": [{"min": ..., "max": ..., "name": ...}]}
        JSONObject obj1 = new JSONObject();
        obj1.put("min", d_box.getMin().toString());
        obj1.put("max", d_box.getMax().toString());
        obj1.put("name", this.getName());

        JSONArray list = new JSONArray();
        list.add(obj1);

        JSONObject obj2 = new JSONObject();
        obj2.put("density-regions", list);

        setJson(obj2.toJSONString());
    }

    private void setJson(String json) {
        d_json = json;
    }

    @Override
    public String getJson() {
        return d_json;
    }

    @Override // to reset json for the new name
    public void setName(String name) {
        super.setName(name);
        // The name is set first so the rebuilt JSON carries the new name.
        constructJson();
        changedEvt();
    }

    // <editor-fold defaultstate="collapsed" desc="save/restore">
    @Override
    public void restoreFrom(@SuppressWarnings("LocalVariableHidesMemberVariable") Object obj) {
        final MeasurementRegionObj c = (MeasurementRegionObj)obj;
        // The box and tag set are shared with the source object, not copied.
        d_box = c.d_box;
        d_visible = c.d_visible;
        d_enabled = c.d_enabled;
        super.setName(c.getName());
        setJson(c.d_json);

        d_tags = c.d_tags;

        // Fires a topology change because the box geometry may differ after the restore.
        changedEvt(MerlinData.TOPOLOGY);
    }

    @Override
    public Object getRestoreObj() {
        return this.clone();
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public MeasurementRegionObj clone() {
        // Shallow copy: the clone shares the box, tag set and JSON string with this object.
        return (MeasurementRegionObj)super.clone();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="MBP">
    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        // Keys are compared by identity, so callers must pass these exact constants. Unknown keys,
        // including MSR_AREA, are ignored without error.
        if(property == NAME) {
            setName((String)value);
        }
        else if(property == MerlinData.VISIBILITY) {
            setVisible((Boolean) value);
        }
        else if (property == MerlinData.ENABLED)
        {
            setEnabled((Boolean)value);
        }
        else if (property == MerlinData.TAGS) {
            setTags((Set<Tag>)value);
        }
    }

    @Override
    public Object getProperty(Object property) {
        if (property == NAME) {
            return getName();
        }
        if (property == MerlinData.VISIBILITY) {
            return isVisible();
        }
        if (property == MerlinData.ENABLED) {
            return isEnabled();
        }
        if (property == MSR_AREA) {
            return getXYArea();
        }
        if (property == MerlinData.TAGS) {
            return getTags();
        }
        return NOT_SUPPORTED;
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="enabled properties">
    /**
     * Determines if this feature is enabled for simulation and meshing.
     * The method isVisible should also be checked for full visibility support.
     * @return true if the feature is enabled
     */
    public boolean isEnabled() {
        return d_enabled;
    }

    /**
     * Specifies whether this feature is enabled for simulation and meshing.
     * This does set visibility; the method isVisible should be checked for full
     * visibility support.
     * @param enabled true for enabled, false for disabled
     */
    public void setEnabled(boolean enabled) {
        // Fires only on a real change. VISIBILITY is included because isVisible also depends on
        // the enabled flag.
        if(enabled != d_enabled) {
            d_enabled = enabled;
            changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
        }
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="tags">
    /**
     * Returns the tags attached to this feature.
     * @return non-null Set<Tag> containing tags
     */
    public Set<Tag> getTags() {
        return d_tags;
    }

    /**
     * Resets the tag set for this feature.
     * @param tags non-null Set<Tag> containing tags
     */
    public void setTags(Set<Tag> tags) {
        // Compared by content, so an equal set of another instance is not stored and fires no
        // event.
        if(Objects.equals(tags, d_tags)) { return; }
        d_tags = tags;
        changedEvt();
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="visibility/geom">
    // set method defined in ICompElement
    @Override
    public void setVisible(boolean visible) {
        // Fires an event even when the value is unchanged.
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    // get method defined in ICompElement
    @Override
    public boolean isVisible() {
        // A disabled region reads as hidden even if its own visible flag is true.
        return d_visible && d_enabled;
    }

    /**
     * Produces visualization geometry for this feature, including the 
     * actual primitives and properties of those primitives.
     * 
     * When overridden, the caller should still pass along the geometry of any
     * inner composite elements, so they show up in rendering.
     * @param props The current properties and options governing the displayed
     * geometry.
     * @return The present configuration of geometry and visualization options 
     * for this feature.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Twelve edge styles follow, one for each box edge built below, then six face styles for
        // the shaded box.
        final PropsBuilder gprops = new PropsBuilder();
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));

        // faces for the box above
        Color translucentRed = new Color(255, 0, 0, 120); // alpha at 120
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));

        // the 8 corners of the box: p1..p4 at min z, p5..p8 at max z
        AABoxGeom geom = getMeasureAreaGeom();
        Point3d min = geom.min;
        Point3d max = geom.max;

        // p1 and p7 are the box's own corner objects, not copies.
        Point3d p1 = geom.min;
        Point3d p2 = new Point3d(max.x, min.y, min.z);
        Point3d p3 = new Point3d(max.x, max.y, min.z);
        Point3d p4 = new Point3d(min.x, max.y, min.z);

        Point3d p5 = new Point3d(min.x, min.y, max.z);
        Point3d p6 = new Point3d(max.x, min.y, max.z);
        Point3d p7 = geom.max;
        Point3d p8 = new Point3d(min.x, max.y, max.z);

        // the 12 edges of the box
        List<LineSeg> lss = new ArrayList<>();
        lss.add(new LineSeg(p1, p2));
        lss.add(new LineSeg(p2, p3));
        lss.add(new LineSeg(p3, p4));
        lss.add(new LineSeg(p4, p1));
        lss.add(new LineSeg(p1, p5));
        lss.add(new LineSeg(p2, p6));
        lss.add(new LineSeg(p3, p7));
        lss.add(new LineSeg(p4, p8));
        lss.add(new LineSeg(p5, p6));
        lss.add(new LineSeg(p6, p7));
        lss.add(new LineSeg(p7, p8));
        lss.add(new LineSeg(p8, p5));

        List<IGeom> geoms = new ArrayList<>();
        geoms.addAll(lss);
        
        geoms.add(geom); // adds shaded box

        final IGeom result = GeomUtil.group(geoms);
        return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
    }
    // </editor-fold>


    // geometry implementation from ICompElement
    @Override
    public void setGeom(IGeomNode node) {
        // Only an axis-aligned box after flattening is accepted. Any other geometry is ignored
        // with no event and no change.
        IGeom geom = node.flatten().getLocalGeom();
        if(!(geom instanceof AABoxGeom)) { return; }
        Point3d min = ((AABoxGeom)geom).min;
        Point3d max = ((AABoxGeom)geom).max;
        d_box = new AABox(min, max);
        constructJson();
        changedEvt();
    }

    // geometry information from ICompElement
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getMeasureAreaGeom());
    }

    private AABoxGeom getMeasureAreaGeom() {
        // A new geometry is built on every call, so callers never hold the live box.
        return new AABoxGeom(d_box);
    }

    // <editor-fold defaultstate="collapsed" desc="properties">
    /**
     * Gets the XY cross-sectional area of this feature's box, or zero if
     * the box is not valid.
     * @return The area of this feature.
     * @see #setGeom(IGeomNode)
     */
    public UnitDouble getXYArea() {
        final Unit unit = Geometry.AREA_UNIT;
        if (d_box.isValid()) {
            // Uses only X and Y extents. For example, min (0,0,0) and max (4,3,2) give 4 * 3 = 12,
            // with z ignored.
            return new UnitDouble((d_box.getMaxX() - d_box.getMinX()) * (d_box.getMaxY() - d_box.getMinY()), unit);
        }
        // An invalid box reports zero area in the same unit.
        return new UnitDouble(0.0, unit);
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="dependency">
    public void takeDepSnapshot(DepList deps) {
        // Weak link so that tag replacement is routed through replaceDependency.
        deps.add(DLink.WEAK, getTags());
    }

    @Override
    public void replaceDependency(MerlinData md, Object old, Object replacement) {
        TagsUtil.replaceDependency(this, old, replacement);
    }
    // </editor-fold>
}
