/*
 * Holds one deprecated camera tour stop as a property set holding reach time, wait time and a
 * camera record, with get and set firing changedEvt only on real changes. Its name is not stored:
 * getName finds the nearest CameraTour ancestor in the domain hierarchy and numbers the frame by
 * its index there. It is never visible, has empty display geometry and ignores setName, setVisible
 * and setGeom.
 */
package merlin.data.camera;

import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

@SuppressWarnings({"ClassHasNoToStringMethod", "deprecation"})
@Deprecated
public class CameraTourKeyFrame extends AMerlinObj implements ICameraObj, IMerlinGeomSrc, IRestorable, IViewObj {
    static final long serialVersionUID = 1L;

    // Defaults are a 10 second reach time, a 0 second wait time and a null camera record.
    public static final IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<UnitDouble>(0, new UnitDouble(10, SI.SECOND));
    public static final IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<UnitDouble>(1, new UnitDouble(0, SI.SECOND));
    public static final IPropertySet.Prop<CameraRecord> CAMDATA = new IPropertySet.Prop<CameraRecord>(2, null);
    // PROPS lists only the two times, so ALL_PROPS reports those plus the name, while getProperty
    // and setProperty still accept any Prop, CAMDATA included.
    public static final java.util.Set<IPropertySet.Prop<?>> PROPS = Sets.fromArrayLHS(new IPropertySet.Prop[] {TREACH, TWAIT});
    public static final java.util.Set<Object> ALL_PROPS = Sets.appendLHS(PROPS, new Object[] {NamedMerlinObj.NAME});
    private PropertySet d_props = new PropertySet();

    public void setCameraState(CameraRecord cs) {
        set(CAMDATA, cs);
    }

    public CameraRecord getCameraState() {
        return get(CAMDATA);
    }

    public java.util.Set<Object> getPropTypes(int options) {
        return ALL_PROPS;
    }

    public <T> void setProperty(Object property, T value) {
        // NAME is checked first; since setName is empty, renaming has no effect.
        if (property == NamedMerlinObj.NAME) {
            setName((String) value);
        } else if (property instanceof IPropertySet.Prop) {
            set((IPropertySet.Prop) property, value);
        }
    }

    public Object getProperty(Object property) {
        if (property == NamedMerlinObj.NAME) {
            return getName();
        } else if (property instanceof IPropertySet.Prop) {
            return get((IPropertySet.Prop) property);
        } else {
            return ICompElement.NOT_SUPPORTED;
        }
    }

    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // Equal values are skipped, so no event fires when the value is unchanged.
        if (!Objects.equals(val, get(prop))) {
            d_props.set(prop, val);
            changedEvt(prop);
        }
    }

    public <T> void remove(IPropertySet.Prop<T> prop) {
        if (d_props.isDefined(prop)) {
            d_props.remove(prop);
            changedEvt(prop);
        }
    }

    @Override
    public Object clone() {
        CameraTourKeyFrame clone = (CameraTourKeyFrame) super.clone();
        clone.d_props = d_props.clone();
        return clone;
    }

    public Object getRestoreObj() {
        return this.clone();
    }

    public void restoreFrom(Object obj) {
        if (!(obj instanceof CameraTourKeyFrame)) {
            return;
        }
        final CameraTourKeyFrame kf = (CameraTourKeyFrame) obj;
        // Only the props are copied, since the name is derived and the frame has no other state to
        // restore.
        this.d_props = kf.d_props.clone();
        changedEvt();
    }

    @Override
    public String getName() {
        // Returns an empty name when the frame is not in a domain or has no CameraTour ancestor.
        MerlinData md = (MerlinData) getDomain();
        if (md == null) {
            return "";
        }
        Object parent = md.hierarchy.getParent(this);
        // Climbs through parents so the frame may sit below intermediate nodes under its tour.
        while (parent != null && !(parent instanceof CameraTour)) {
            parent = md.hierarchy.getParent(parent);
        }
        if (parent == null) {
            return "";
        }
        final CameraTour script = (CameraTour) parent;
        int ix = script.indexOf(this);
        if (ix >= 0) {
            // The label is 1-based, so index 2 gives "Tour View 3"; the unnumbered label is used
            // when the tour does not list this frame.
            return String.format(Intl.intl("Tour View %d"), ix + 1);
        }
        return Intl.intl("Tour View");
    }

    public void setName(String name) {
    }

    public boolean isVisible() {
        return false;
    }

    public void setVisible(boolean visible) {
    }

    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return DisplayGeom.EMPTY;
    }

    @Override
    public void setGeom(IGeomNode geom) {
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.EMPTY_NODE;
    }

}
