// Small replacement of the vendor class thunderheadeng.scene3d.manip.ManipMgr, written from its callers.
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TeciProps;

/**
 * Shows handles on the selected objects whose geometry can be manipulated, and runs the
 * manipulation of one handle: begin at a point, modify to new points, end (commit or cancel).
 */
public class ManipMgr implements IEventObserver {
    /** Display filter class of the handles (filtering it hides them). */
    public static final Class<HandleGroup> FILTER_TYPE = HandleGroup.class;

    /** What the application does for the manager. */
    public interface IAppHook {
        void addSearch(IDisplayableGeomSrc obj);

        void removeSearch(IDisplayableGeomSrc obj);

        <T> Set<T> getSelected(Class<T> type);

        boolean isResetEvent(Events events);

        <T> boolean isSelectionEvent(IEventRecord<T> pevts);

        void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr);
    }

    private final TeciProps d_prefs;
    private final IDisplayMgr<Object> d_dispMgr;
    private final IDisplayMgr<HandleGroup> d_handleDispMgr;
    private final IAppHook d_hook;
    private final List<IManipListener> d_listeners = new CopyOnWriteArrayList<>();
    private final Map<Object, HandleGroup> d_groups = new LinkedHashMap<>();

    private HandleGroup d_group;
    private IHandle d_handle;
    private Point3d d_begin, d_last;
    private ISnapConstraint d_constraint;
    /** The handle's last result: new geometry (an IGeom or IGeomNode). */
    private Object d_newGeom;
    private boolean d_modified;

    @SuppressWarnings("unchecked")
    public ManipMgr(Events events, TeciProps prefs, IDisplayMgr<?> dispMgr, IDisplayMgr<HandleGroup> handleDispMgr,
            IAppHook hook) {
        d_prefs = prefs;
        d_dispMgr = (IDisplayMgr<Object>) dispMgr;
        d_handleDispMgr = handleDispMgr;
        d_hook = hook;
        if (events != null)
            events.addObserver(this);
    }

    public void addListener(IManipListener l) {
        d_listeners.add(l);
    }

    private void fire(ManipEvent.Type type, boolean committed, IGeomNode node) {
        ManipEvent evt = new ManipEvent(this, type, committed, node);
        for (IManipListener l : d_listeners)
            l.manipChanged(evt);
    }

    @Override
    public void update(Events events) {
        if (d_hook.isResetEvent(events)) {
            if (isManipulating())
                end(false);
            rebuildHandles();
            return;
        }
        if (!isManipulating() && d_hook.isSelectionEvent(events.getEvents(Object.class)))
            rebuildHandles();
        else if (!isManipulating()) {
            Set<Object> changed = new java.util.HashSet<>();
            changed.addAll(events.getEvents(Object.class).getChangedObjs(c -> true));
            changed.retainAll(d_groups.keySet());
            if (!changed.isEmpty())
                rebuildHandles();
        }
        d_hook.updateVisibilityIfNeeded(events, d_handleDispMgr);
    }

    /** Builds the handles of the selected objects again. */
    public void rebuildHandles() {
        List<HandleGroup> old = new ArrayList<>(d_groups.values());
        d_groups.clear();
        for (IDisplayableGeomSrc src : d_hook.getSelected(IDisplayableGeomSrc.class)) {
            if (!(src instanceof IMutableGeomSrc))
                continue;
            HandleGroup g = makeGroup(src, ((IMutableGeomSrc) src).getGeom());
            if (g != null)
                d_groups.put(src, g);
        }
        for (HandleGroup g : old)
            d_hook.removeSearch(g);
        d_handleDispMgr.removeDisplays(old);
        d_handleDispMgr.addDisplays(new ArrayList<>(d_groups.values()));
        for (HandleGroup g : d_groups.values())
            d_hook.addSearch(g);
    }

    private static HandleGroup makeGroup(Object owner, IGeomNode node) {
        if (node == null)
            return null;
        IGeom geom = node.flatten().getLocalGeom();
        if (!(geom instanceof IManipulatable))
            return null;
        List<IHandle> handles = new ArrayList<>();
        ((IManipulatable) geom).generateManipHandles(handles::add);
        return handles.isEmpty() ? null : new HandleGroup(owner, handles);
    }

    /** Starts moving a handle from a point; false when the handle is not shown. */
    public boolean begin(IHandle handle, Point3d loc) {
        if (isManipulating())
            return false;
        for (HandleGroup g : d_groups.values())
            if (g.getHandles().contains(handle)) {
                d_group = g;
                d_handle = handle;
                d_begin = new Point3d(loc);
                d_last = null;
                d_modified = false;
                d_newGeom = null;
                d_constraint = handle.getConstraint(d_begin);
                handle.begin(d_begin, d_constraint);
                fire(ManipEvent.Type.MANIP_STARTED, false, null);
                return true;
            }
        return false;
    }

    /** Moves the handle to a point; the object's handles follow its new geometry. */
    public void modify(Point3d loc) throws ManipException {
        if (!isManipulating())
            return;
        Object geom = d_handle.modify(new Point3d(loc));
        d_last = new Point3d(loc);
        d_newGeom = geom;
        d_modified = true;
        fire(ManipEvent.Type.HANDLES_MODIFIED, false, null);
    }

    /** Ends the manipulation, keeping the new geometry when commit is true. */
    public void end(boolean commit) {
        if (!isManipulating())
            return;
        Object geom = d_handle.end();
        if (geom != null)
            d_newGeom = geom;
        IGeomNode node = d_newGeom instanceof IGeomNode ? (IGeomNode) d_newGeom
                : d_newGeom instanceof IGeom ? GeomNodeUtil.newNode((IGeom) d_newGeom) : null;
        boolean committed = commit && d_modified && node != null;
        try {
            fire(ManipEvent.Type.MANIP_ENDED, committed, node);
        } finally {
            d_group = null;
            d_handle = null;
            d_begin = d_last = null;
            d_constraint = null;
            d_newGeom = null;
            d_modified = false;
        }
        rebuildHandles();
    }

    public boolean isManipulating() {
        return d_handle != null;
    }

    /** Whether obj is the object being manipulated. */
    public boolean isManipulating(Object obj) {
        return d_group != null && d_group.getOwner() == obj;
    }

    /** The object being manipulated, or null. */
    public IMutableGeomSrc getCurrentManipObj() {
        return d_group == null ? null : (IMutableGeomSrc) d_group.getOwner();
    }

    /** The handles of the object being manipulated (empty when none). */
    public Collection<IHandle> getCurrentHandles() {
        return d_group == null ? Collections.emptyList() : d_group.getHandles();
    }

    public IHandle getCurrentHandle() {
        return d_handle;
    }

    public Point3d getManipBegin() {
        return d_begin == null ? null : new Point3d(d_begin);
    }

    public Point3d getManipLast() {
        return d_last == null ? null : new Point3d(d_last);
    }

    public ISnapConstraint getManipConstraint() {
        return d_constraint;
    }

    public boolean isModified() {
        return d_modified;
    }
}
