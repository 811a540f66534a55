/*
 * Models an obstacle in an egress model. Its search geometry, an extruded footprint, is either set
 * directly or derived from imported CAD geometry, and it is stitched into nearby rooms whenever
 * the topology is updated. Property writes go through setProperty. setProperty applies side
 * effects for the display type and then runs each BlkgProp's markChanges callback, which calls
 * changedEvt to clear the matching caches and mark the topology dirty. getGeom assembles a cached
 * BlockageGeom from three parts: the room pieces recorded by updateTopo, the search geometry and
 * the CAD node. Display and pick geometry derive from that node, and setGeom writes manipulated
 * geometry back. The pathfinding helpers project onto the stitched room faces.
 */
package merlin.data.egress.blockages;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.AGeomNode;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * An EgressBlockage can be used in Merlin to represent blockages
 * throughout the scene.
 */
public class EgressBlockage extends NamedMerlinObj 
implements Serializable, IEgressObj, IDirectDependent<MerlinData> {
    static final long serialVersionUID = 1L;
    
    /**
     * Selects how the blockage is drawn in Results. It also decides which property set
     * getPropTypes exposes. Both name and desc are passed through Intl.intl for localisation.
     */
    public static enum DisplayType {
        NONE(Intl.intl("None"), Intl.intl("The obstacle will not be displayed in Results.")),
        SIMPLE(Intl.intl("Simple"), Intl.intl("The obstacle will be displayed in Results as a polygon extruded up from the nav mesh.")),
        CAD_GEOM(Intl.intl("Imported"),
                Intl.intl("The obstacle will display imported CAD geometry in Results."));
        
        public final String name, desc;
        
        private DisplayType(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }
    }
    
    /**
     * Carries no geometry of its own. All content lives in exactly three children, always in the
     * order room, search, cad. newNode and getChildren both rely on that fixed order, so a rebuilt
     * node puts each child back in the same slot.
     */
    public static class BlockageGeom extends AGeomNode {
        private static final long serialVersionUID = 1L;

        /** The room geometry the blockage is connected to */
        public final IGeomNode room;
        
        /** The geometry describing the search space the blockage takes up */
        public final IGeomNode search;
        
        /** The CAD geometry to display the blockage with */
        public final IGeomNode cad;
        
        /** If <code>true</code>, the search can be manipulated directly, 
         * if <code>false</code> the geometry depends on the CAD geometry 
         */
        public final boolean searchGeomManipulatable;
        
        /**
         * Builds a node with three empty children whose search child cannot be manipulated.
         */
        public BlockageGeom() {
            this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, false);
        }
        
        public BlockageGeom(IGeomNode roomGeom,
                IGeomNode searchGeom, IGeomNode cadGeom,
                boolean searchGeomManipulatable)
        {
            // Uses the identity transform, so the children's coordinates are used as they stand.
            this(TransformUtil.IDENTITY, roomGeom, searchGeom, cadGeom,
                    searchGeomManipulatable);
        }
        
        public BlockageGeom(ITransform xform, IGeomNode roomGeom,
                IGeomNode searchGeom, IGeomNode cadGeom,
                boolean searchGeomManipulatable)
        {
            // Passes EmptyGeom and fresh elements, so every primitive this node reports comes from
            // its children.
            super(xform, EmptyGeom.INSTANCE, Elements.newElements());
            this.room = roomGeom;
            this.search = searchGeom;
            this.cad = cadGeom;
            this.searchGeomManipulatable = searchGeomManipulatable;
        }

        /**
         * Rebuilds a node after a generic geometry operation. The new children are read back in
         * the same room, search, cad order that getChildren yields. The manipulability flag is
         * carried over from this node rather than taken from the arguments.
         */
        public IGeomNode newNode(ITransform xform, IGeom geom,
                IPropertySet elements,
                Collection<? extends IGeomNode> children) {
            assert geom.getNumPrims(7) == 0;
            assert children.size() == 3;
            
            // The three next() calls are evaluated left to right, so the first child becomes room,
            // the second search and the third cad.
            Iterator<? extends IGeomNode> childIt = children.iterator();
            return new BlockageGeom(xform,
                    childIt.next(), childIt.next(), childIt.next(),
                    this.searchGeomManipulatable
                    );
        }

        @Override
        public Collection<? extends IGeomNode> getChildren() {
            // The order of this list is the contract that newNode and getDisplayGeom's property
            // ranges depend on.
            return Arrays.asList(room, search, cad);
        }
        
        /**
         * Offers handles only for the search child, and only when that child is directly editable.
         * Handles of any type other than IGeomNode.Handle are not passed on.
         */
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            if(!this.searchGeomManipulatable) {
                return;
            }
            
            IGeomNode.generateLocalHandles(this.search, h -> {
                if(h instanceof IGeomNode.Handle) {
                    handles.accept(new SearchGeomHandle((IGeomNode.Handle)h));
                }
            });
        }
        
        /**
         * Delegates picking, constraints and begin to the wrapped search handle. modify and end
         * instead wrap the resulting search node back into a whole BlockageGeom, so a manipulation
         * always yields the type that setGeom accepts.
         */
        public class SearchGeomHandle implements IHandle {
            public final IGeomNode.Handle base;
            public SearchGeomHandle(IGeomNode.Handle base) {
                this.base = base;
            }
            
            @Override
            public boolean equals(Object obj) {
                if(obj == this) { return true; }
                // Compares exact classes, so a subclass of this handle never equals an instance of
                // this class.
                if(obj == null || !(obj.getClass().equals(this.getClass()))) { return false; }
                
                return ((SearchGeomHandle)obj).base.equals(this.base);
            }
            
            public IGeomNode getGeom() {
                return base.getGeom();
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return base.getPickFilter();
            }

            public ISnapConstraint getConstraint(Point3d handleLoc) {
                return this.base.getConstraint(handleLoc);
            }

            public void begin(Point3d handleLoc, ISnapConstraint constraint) {
                this.base.begin(handleLoc, constraint);
            }

            @Override
            public Object modify(Point3d newLoc) throws ManipException {
                // The wrapped handle is expected to return the edited search node. The cast
                // assumes that it does.
                IGeomNode newSearch = (IGeomNode)base.modify(newLoc);
                return modifySearch(newSearch);
            }

            @Override
            public Object end() {
                IGeomNode newSearch = (IGeomNode)base.end();
                return modifySearch(newSearch);
            }
            
            /**
             * Keeps this node's transform, its room and CAD children and its flag, replacing only
             * the search child.
             */
            private BlockageGeom modifySearch(IGeomNode newSearch) {
                return new BlockageGeom(BlockageGeom.this.getLocalTransform(), 
                        BlockageGeom.this.room, newSearch, BlockageGeom.this.cad,
                        BlockageGeom.this.searchGeomManipulatable);
            }
        }
    }
    
    /**
     * A property key paired with a callback taking (blockage, oldValue, newValue). setProperty
     * invokes the callback only after the stored value has actually changed, so the callback can
     * clear the caches that depend on it.
     */
    public static class BlkgProp<T> extends IPropertySet.Prop<T> {
        public final TriConsumer<EgressBlockage, T, T> markChanges;
        
        public BlkgProp(Object key, T defVal,
                TriConsumer<EgressBlockage, T, T> markChanges) {
            super(key, defVal);
            this.markChanges = markChanges;
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(EgressBlockage.class.getSimpleName());
    
    /** How the blockage is displayed in Results */
    public static final BlkgProp<DisplayType> DISPLAY_TYPE = new BlkgProp<>(
            "EgressBlockage.DISPLAY_TYPE", DisplayType.SIMPLE,
                (blkg, oldVal, newVal) -> {
                    // The linked footprint depends on the display type only when linking is on and
                    // the change enters or leaves CAD_GEOM. For example, CAD_GEOM to SIMPLE
                    // triggers a full regeneration, while SIMPLE to NONE does not.
                    if(blkg.getLinkCadGeomToSearch() &&
                      (newVal == DisplayType.CAD_GEOM || oldVal == DisplayType.CAD_GEOM)) {
                        blkg.changedEvt(true, true, true, false);                    
                    }
                });
    
    /** The speed modifier used in the blockage */
    public static final IPropertySet.Prop<SpeedModifier> SPEED_MODIFIER = IEgressOccupiable.SPEED_MODIFIER;
    
    /** The CAD geometry used for the blockage when displayType == CAD_GEOM */
    public static final BlkgProp<DisplayGeom> CAD_GEOM = new BlkgProp<>(
            "EgressBlockage.CAD_GEOM", DisplayGeom.EMPTY,
            (blkg, oldVal, newVal) -> {
                // The drawn geometry always changes. The topology and search model are invalidated
                // only when the footprint is computed from the CAD, and the final true clears the
                // cached linked footprint.
                boolean searchGeomInvalidated = blkg.isSearchGeomCalculated();
                blkg.changedEvt(true, searchGeomInvalidated, searchGeomInvalidated, true);
            });
    
    /** 
     * If true, the search geometry for the blockage is calculated based
     * on the current CAD Geometry/display type, otherwise it's set directly
     */
    public static final BlkgProp<Boolean> LINK_CAD_GEOM_TO_SEARCH = new BlkgProp<>(
            "EgressBlockage.LINK_CAD_GEOM_TO_SEARCH", true, (blkg, oldVal, newVal) -> {
                // Linking only affects the search geometry while CAD geometry is displayed, so in
                // any other mode this toggle needs no regeneration.
                if(blkg.getDisplayType() == DisplayType.CAD_GEOM) {
                    blkg.changedEvt(true, true, true, false);
                }
            });
    
    /** 
     * When using a CAD geometry, the linked search geometry extends
     * {@link #CAD_HEAD_HEIGHT} below the lowest point of the CAD geometry
     */
    public static final BlkgProp<UnitDouble> CAD_HEAD_HEIGHT = new BlkgProp<>(
            "EgressBlockage.CAD_HEAD_HEIGHT", new UnitDouble(6.0, NonSI.FOOT),
            (blkg, oldVal, newVal) -> {
                // The head height only feeds the derived footprint's depth, so the invalidation
                // mirrors CAD_GEOM: full regeneration only when the footprint is calculated.
                boolean searchGeomInvalidated = blkg.isSearchGeomCalculated();
                blkg.changedEvt(true, searchGeomInvalidated, searchGeomInvalidated, true);
            });
    
    /**
     * Properties exposed in every display type. The linked hash set keeps them in the insertion
     * order given here.
     */
    private static final Set<Object> SHARED_PROPS = Sets.fromArrayLHS(
            NAME, MerlinData.TAGS, MerlinData.VISIBILITY, DISPLAY_TYPE, 
            SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER,
            CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, CAD_HEAD_HEIGHT
            );

    /**
     * SIMPLE mode adds colour, material and opacity to the shared set.
     */
    public static final Set<Object> SIMPLE_GEOM_PROPS =
            Sets.appendLHS(SHARED_PROPS, MerlinData.COLOR, MerlinData.MATERIAL, MerlinData.OPACITY);
    /**
     * NONE exposes only the shared properties and reuses the same set instance.
     */
    public static final Set<Object> NO_GEOM_PROPS = SHARED_PROPS;
    /**
     * CAD mode adds GeomUtil's CAD properties. getProperty and setProperty route those into the
     * stored CAD DisplayGeom instead of into d_props.
     */
    public static final Set<Object> CAD_GEOM_PROPS = new LinkedHashSet<>(SHARED_PROPS);
    static {
        CAD_GEOM_PROPS.addAll(GeomUtil.CAD_GEOM_PROPS); 
    }
    
    /**
     * Returned by getProperty for SpeedModifier.PROP_TYPE_FILTER, so every speed modifier type
     * except CONSTANT is allowed.
     */
    public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES = 
            Filters.reject(SpeedModifier.Type.CONSTANT);
    
    /**
     * The default is a constant dimensionless factor of 0.
     */
    public static final SpeedModifier DEFAULT_SPEED_MOD = new SpeedModifier(
            SpeedModifier.Type.FACTOR, new ConstVariant<>(
                    new UnitDouble(0, Unit.ONE)));
    
    public static final Opacity DEFAULT_OPACITY = new Opacity(0.5f);
    
    /**
     * Turns a boolean blocking state over time into a factor variant. Each discrete entry keeps
     * its time and maps true to speedFactor and false to 1. For example, with state false at t0
     * and true at t1 and a speedFactor of 0.2, the entries become (t0, 1) and (t1, 0.2). If no
     * entries come back, DEFAULT_SPEED_MOD is used instead.
     */
    public static SpeedModifier convertLegacyFactor(double speedFactor,
            IVariant<Boolean> state) {
        List<DiscreteVariant.Entry<UnitDouble>> speedFactors = new ArrayList<>();
        for(DiscreteVariant.Entry<Boolean> bEntry : VariantUtil.getDiscreteValues(state, true)) {
            boolean blocking = bEntry.val;
            speedFactors.add(new DiscreteVariant.Entry<>(bEntry.t,
                    new UnitDouble((blocking ? speedFactor : 1), Unit.ONE)));
        }
        return speedFactors.isEmpty() ? DEFAULT_SPEED_MOD :
            new SpeedModifier(SpeedModifier.Type.FACTOR, VariantUtil.newVariant(speedFactors));
    }
    
    /**
     * Holds every stored property value. clone deep-copies it, while restoreFrom takes over the
     * snapshot's instance as it stands.
     */
    private PropertySet d_props;
    
    /** Manually set search geometry */
    private IGeomNode d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
    
    /** search geometry to use when following CAD */
    private CachedValue<IGeomNode> d_linkedSearchGeom = new CachedValue<>();
    
    /** The rooms the blockage is stitched into during topo update */
    private @SkipDep transient Map<EgressRoom, Pair<IGeom, IGeom>> d_roomGeom = new LinkedIdentityHashMap<>();
    
    /** The cached combined geometry of the blockage */
    private CachedValue<BlockageGeom> d_cachedGeom = new CachedValue<>();
    
    /** The nav mesh model representing the search geometry */
    private SoftCachedValue<Model> d_searchModel = new SoftCachedValue<>();
    
    /** Whether the blockage is visible */
    private boolean d_visible = true;
    
    private boolean getLinkCadGeomToSearch() {
        return getProp(LINK_CAD_GEOM_TO_SEARCH).get();
    }
    
    /**
     * The material is stored as a one-element array holding null. Material lookups can therefore
     * always read element 0, and replaceDependency can expect a length of 1.
     */
    public EgressBlockage(String name) {
        super(name);
        d_props = new PropertySet();

        this.setProp(SPEED_MODIFIER, DEFAULT_SPEED_MOD);
        this.setProp(MerlinData.MATERIAL, new IMaterial[] { null });
        this.setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
    }
    
    /**
     * Fresh values are assigned before the default read, so any field the stream does not restore,
     * in particular the transient room map, is never left null.
     */
    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        d_cachedGeom = new CachedValue<>();
        d_linkedSearchGeom = new CachedValue<>();
        d_roomGeom = new LinkedIdentityHashMap<>();
        d_searchModel = new SoftCachedValue<>();
        d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
        in.defaultReadObject();
    }

    /**
     * Reverts to a snapshot made by getRestoreObj by taking over its caches and property set
     * directly. The room map is not taken over. Instead the changedEvt call marks the topology
     * dirty, so updateTopo rebuilds the room map for the restored search geometry. pauseUpdates
     * and resumeUpdates bracket the swap so the assignments and the event are grouped.
     */
    @Override
    public void restoreFrom(Object obj) {
        if(!(obj instanceof EgressBlockage)) {
            return;
        }
        EgressBlockage blockage = (EgressBlockage)obj;
        
        pauseUpdates();
        d_cachedGeom = blockage.d_cachedGeom;
        d_searchModel = blockage.d_searchModel;
        d_setSearchGeom = blockage.d_setSearchGeom;
        d_linkedSearchGeom = blockage.d_linkedSearchGeom;
        d_props = blockage.d_props;
        changedEvt(false, true, false, false);
        resumeUpdates();
    }

    @Override
    public Object getRestoreObj() {
        // The snapshot handed out for later restoreFrom is a clone, so later edits to this object
        // do not reach it.
        return this.clone();
    }
    
    /**
     * super.clone copies fields shallowly. The mutable containers, meaning the room map, the three
     * caches and the property set, are then replaced with copies so the clone and this object do
     * not share them.
     */
    @Override
    public EgressBlockage clone() {
        EgressBlockage clone = (EgressBlockage)super.clone();
        clone.d_roomGeom = new LinkedIdentityHashMap<>(this.d_roomGeom);
        clone.d_cachedGeom = this.d_cachedGeom.clone();
        clone.d_searchModel = this.d_searchModel.clone();
        clone.d_linkedSearchGeom = this.d_linkedSearchGeom.clone();
        clone.d_props = this.d_props.clone();
        return clone;
    }
    
    public DisplayType getDisplayType() {
        return d_props.get(DISPLAY_TYPE);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }
    
    @Override
    public void setVisible(boolean visible) {
        // Returns early when the value is unchanged, so no VISIBILITY event fires in that case.
        if(d_visible == visible) { return; }
        
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }
    
    public void setSpeedModifier(SpeedModifier smod) {
        this.setProp(SPEED_MODIFIER, smod);
    }
    
    public SpeedModifier getSpeedModifier() {
        // Returns null when no speed modifier is stored.
        return getProp(SPEED_MODIFIER).orElse(null);
    }
    
    /**
     * Only SIMPLE mode carries a material. The first array element is cast to Material, and the
     * result is null in other modes or when the element is empty.
     */
    public Material getSimpleDisplayMaterial() {
        if(getDisplayType() == DisplayType.SIMPLE) {
            return (Material)getProp(MerlinData.MATERIAL).map(mats -> mats[0]).orElse(null);
        }
        return null;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        // Which properties are visible and editable follows the display type. getProperty and
        // setProperty both check this set before touching d_props.
        switch(d_props.get(DISPLAY_TYPE)) {
        case NONE:
            return NO_GEOM_PROPS;
        case SIMPLE:
            return SIMPLE_GEOM_PROPS;
        case CAD_GEOM:
            return CAD_GEOM_PROPS;
        default:
            assert(false);
        }
        return Collections.emptySet();
    }
    
    @Override
    public Object getProperty(Object property) {
        // The checks run in priority order: fixed keys first, then CAD properties (only in
        // CAD_GEOM mode), then stored properties supported by the current mode. For example,
        // MATERIAL requested in NONE mode falls through to NOT_SUPPORTED.
        if(property == SpeedModifier.PROP_TYPE_FILTER) {
            return ALLOWED_SPEED_MOD_TYPES;
        } else if(property == NAME) {
            return getName();
        } else if(property == MerlinData.VISIBILITY) {
            return isVisible();
        } else if(GeomUtil.CAD_GEOM_PROPS.contains(property) 
                && this.getDisplayType() == DisplayType.CAD_GEOM) {
            DisplayGeom dg = this.getProp(CAD_GEOM).get();
            return GeomUtil.getCadGeomProp(dg.node, dg.props, property);
        } else if(property instanceof IPropertySet.Prop && 
                this.getPropTypes(0).contains(property)) {
            IPropertySet.Prop<?> prop = (IPropertySet.Prop<?>)property;
            return d_props.get(prop);
        } else {
            return NOT_SUPPORTED;
        }
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        if(property == NAME) {
            this.setName((String)value);
        } else if(property == MerlinData.VISIBILITY) {
            this.setVisible((Boolean)value);
        } else if(GeomUtil.CAD_GEOM_PROPS.contains(property)
              && this.getDisplayType() == DisplayType.CAD_GEOM) {
            DisplayGeom dg = this.getProp(CAD_GEOM).get();
            dg = GeomUtil.setCadGeomProp(dg.node, dg.props, property, value);
            this.setProp(CAD_GEOM, dg);
        } else if(property instanceof IPropertySet.Prop &&
              this.getPropTypes(0).contains(property)) {
            IPropertySet.Prop<? super T> prop = (IPropertySet.Prop<? super T>)property;
            
            this.pauseUpdates();
            
            T prevVal = (T)d_props.get(prop);
            if(!Objects.equals(prevVal, value)) {
                // d_props still holds the old display type here, which is what lets
                // ensureValidSetSearchGeom detect that the mode is leaving CAD_GEOM.
                if(prop == DISPLAY_TYPE) {
                    DisplayType dtype = (DisplayType)value;
                    if(dtype != DisplayType.CAD_GEOM) {
                        // This must happen before the CAD geometry is reset, because it copies the
                        // footprint computed from that CAD. For example, switching CAD_GEOM to
                        // SIMPLE with no manual footprint keeps the derived footprint as the new
                        // manual one.
                        ensureValidSetSearchGeom();
                        this.setProp(CAD_GEOM, CAD_GEOM.defVal);
                        d_linkedSearchGeom.clear();
                    }
                    // Leaving SIMPLE resets the appearance properties that only SIMPLE exposes, so
                    // they start from defaults if SIMPLE is chosen again.
                    if(dtype != DisplayType.SIMPLE) {
                        this.setProp(MerlinData.MATERIAL, new IMaterial[] { null });
                        this.setProp(MerlinData.COLOR, MerlinData.COLOR.defVal);
                        this.setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
                    }
                    changedEvt(MerlinData.SUPPORTED_PROPS_CHANGED);                    
                } else if(prop == LINK_CAD_GEOM_TO_SEARCH) {
                    // The link flag is still true in d_props at this point, so turning it off in
                    // CAD mode freezes the current derived footprint as the manual one.
                    if(this.getDisplayType() == DisplayType.CAD_GEOM && !((Boolean)value)) {
                        ensureValidSetSearchGeom();
                    }
                    if(!((Boolean)value)) {
                        d_linkedSearchGeom.clear();
                    }
                }                
                d_props.setIfNotDefault(prop, value);
                changedEvt(prop);
                // The callback receives the value read before the write, so it can tell, for
                // example, whether CAD_GEOM was entered or left.
                if(property instanceof BlkgProp) {
                    ((BlkgProp<T>)property).markChanges.accept(this, prevVal, value);
                }
            }

            this.resumeUpdates();
        }
    }
    
    /**
     * Copies the derived footprint into the manual one only if no manual footprint exists yet and
     * CAD geometry is currently displayed. An existing manual footprint is never overwritten.
     */
    private void ensureValidSetSearchGeom() {
        if(d_setSearchGeom == GeomNodeUtil.EMPTY_NODE &&
           getDisplayType() == DisplayType.CAD_GEOM) {
            d_setSearchGeom = getLinkedSearchGeom();            
        }
    }
    
    /**
     * Used to size the room-face run of display properties.
     */
    private static int getNumFaces(IGeomNode node) {
        return node.getNumPrims(1);
    }
    
    /**
     * Used to size the room-edge run of display properties.
     */
    private static int getNumEdges(IGeomNode node) {
        return node.getNumPrims(2);
    }

    @Override
    public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
        // Both branches attach IPickable.DEF_PROPS. Only Merlin display props get the filtered
        // per-child geometry.
        boolean isWireframe = dispProps.isWireframe(this);
        if(dispProps instanceof IMerlinDispProps) {
            BlockageGeom bgeom = this.getDisplayBaseGeom((IMerlinDispProps)dispProps, true, validateProgress);
            
            return new DisplayGeom(bgeom, IPickable.DEF_PROPS);
            
        } else {
            return new DisplayGeom(this.getGeom().getPickable(validateProgress, isWireframe),
                    IPickable.DEF_PROPS);            
        }
    }
    
    /**
     * Starts from the cached node. A calculated footprint is dropped unless the SHOW_CAD_SEARCH
     * option is on. The replacement node uses the identity transform and is not manipulatable.
     * When pickable is true, each child is converted separately with the wireframe flag, keeping
     * the three-child layout.
     */
    private BlockageGeom getDisplayBaseGeom(IMerlinDispProps mprops, 
            boolean pickable, Runnable validateProgress) {
        BlockageGeom bgeom = getGeom();
        
        //calculated search geometry is only drawn when the display
        //options ask for it
        if(this.isSearchGeomCalculated() && 
                !mprops.getBlockageOptions().contains(IMerlinDispProps.BlockageOptions.SHOW_CAD_SEARCH)) {
            bgeom = new BlockageGeom(bgeom.room, GeomNodeUtil.EMPTY_NODE,
                    bgeom.cad, false);
        }
        
        if(pickable) {
            boolean wireframe = mprops.isWireframe(this);
            bgeom = new BlockageGeom(bgeom.room.getPickable(validateProgress, wireframe),
                    bgeom.search.getPickable(validateProgress, wireframe),
                    bgeom.cad.getPickable(validateProgress, wireframe),
                    bgeom.searchGeomManipulatable);
        }
        return bgeom;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        if(!(props instanceof IMerlinDispProps)) { return DisplayGeom.EMPTY; }
        
        IMerlinDispProps mprops = (IMerlinDispProps)props;
        DisplayType dtype = getDisplayType();
        // The empty Runnable is passed as validateProgress because no progress is reported for
        // display.
        BlockageGeom bgeom = getDisplayBaseGeom(mprops, false, () -> {});
        
        PropsBuilder dprops = new PropsBuilder();
        
        // Property runs are added in the same order as the node's primitives: room faces, then
        // room edges, then search faces, then CAD primitives. That order depends on getGeom
        // grouping all faces before all edges.
        int numFaces = getNumFaces(bgeom.room);
        int numEdges = getNumEdges(bgeom.room);
        
        dprops.add(getRoomFaceProps(mprops), numFaces);
        dprops.add(mprops.getEdgeProps(this, IMerlinDispProps.EgressType.BLOCKAGE, null, 1.0f),
                numEdges);
        
        int numSearchFaces = getNumFaces(bgeom.search);
        if(numSearchFaces != 0) {
            // Search faces are drawn at a fixed opacity of 0.3. Only SIMPLE mode tints them with
            // the blockage colour.
            float searchOpacity = 0.3f;
            Color searchColor = null;
            if(dtype == DisplayType.SIMPLE) {
                searchColor = getNullableProp(MerlinData.COLOR).get().val;
            }
            dprops.add(mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE_SEARCH,
                    null, searchColor, searchOpacity), numSearchFaces);
        }
        
        if(dtype == DisplayType.CAD_GEOM) {
            DisplayGeom dg = this.getProp(CAD_GEOM).get();
            // The CAD geometry brings its own property source, added as a run covering all its
            // primitives.
            dprops.add(dg.props, dg.node.getNumPrims(7));
        }
        
        IPropsSrc finalProps = dprops.finalizeProps();
        
        // Texture coordinates are finalised only after the full property list is built, so they
        // match the properties actually assigned.
        IGeomNode geom = GeomUtil.finalizeTexCoords(bgeom, finalProps);
        
        return new DisplayGeom(geom, finalProps);
    }
    
    /**
     * In SIMPLE mode this passes the stored material, colour and opacity. In every other mode it
     * passes nulls and an opacity of 1, leaving the face style to mprops. getInfernoGeom uses the
     * same properties.
     */
    public IPrimProps getRoomFaceProps(IMerlinDispProps mprops) {
        Material mat = null;
        Color color = null;
        float opacity = 1.0f;
        if(this.getDisplayType() == DisplayType.SIMPLE) {
            mat = (Material)getProp(MerlinData.MATERIAL).get()[0];
            color = getNullableProp(MerlinData.COLOR).get().val;
            opacity = getProp(MerlinData.OPACITY).get().getValue();
        }
        return mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE, mat, color, opacity);
    }
    
    public boolean isSearchGeomSettable() {
        return !isSearchGeomCalculated();
    }
    
    /**
     * True only in CAD_GEOM mode with linking on. isSearchGeomSettable is its exact complement, so
     * getSearchGeom always picks exactly one source.
     */
    public boolean isSearchGeomCalculated() {
        return this.getDisplayType() == DisplayType.CAD_GEOM &&
                this.getProp(LINK_CAD_GEOM_TO_SEARCH).get();
    }
    
    /**
     * Computes and caches a footprint volume from the CAD. It gathers every triangle vertex,
     * segment endpoint and point, tracks the minimum and maximum z, and takes the 2D convex hull
     * of the xy positions. A base polygon is placed at the top z and extruded downward to head
     * height below the lowest z. For example, with z ranging from 2 to 5 and a head height of 6,
     * the extrusion is 2 − 5 − 6 = −9, so the volume runs from 5 down to −4.
     */
    private IGeomNode getLinkedSearchGeom() {
        return d_linkedSearchGeom.get(() -> {
                    if(!isSearchGeomCalculated()) {
                        return GeomNodeUtil.EMPTY_NODE;
                    }
                    
                    Mesh dmesh = new Mesh();
                    IGeomNode cad = getProp(CAD_GEOM).get().node.flatten();
                    
                    // The sentinels are chosen so the first point sets both the minimum and the
                    // maximum.
                    double[] zrange = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };
                    Set<Point2d> closedPoints = new HashSet<>();
                    Consumer<Point3d> addPoint = p -> {
                        zrange[0] = Math.min(zrange[0], p.z);
                        zrange[1] = Math.max(zrange[1], p.z);
                        // Rounds to three decimals so that points which coincide after rounding
                        // are added to the mesh only once.
                        Point2d p2d = Util2D.round(new Point2d(p.x, p.y), 3);
                        if(closedPoints.add(p2d)) {
                            dmesh.addPoint(p2d.x, p2d.y);
                        }
                    };
                    
                    // Uses the tessellation tolerances from the simulation parameters when the
                    // blockage belongs to a domain, and 1e-6 otherwise.
                    double faceTol = getDomain() != null
                                   ? ((MerlinData)getDomain()).simParams.faceError
                                   : 1e-6;
                    double edgeTol = getDomain() != null ?
                                   ((MerlinData)getDomain()).simParams.edgeError
                                   : 1e-6;
                    
                    List<Triangle> tris = thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(faceTol,
                            cad.getLocalGeom());
                    for(Triangle tri : tris) {
                        for(int m = 0; m < 3; ++m) {
                            addPoint.accept(tri.getPoint(m));
                        }
                    }
                    
                    List<LineSeg> lineSegs = thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(edgeTol,
                            cad.getLocalGeom());
                    for(LineSeg ls : lineSegs) {
                        addPoint.accept(ls.p1);
                        addPoint.accept(ls.p2);
                    }
                    
                    List<Point> points = thunderheadeng.geometry.objs.GeomUtil.explode(cad.getLocalGeom(),
                            Point.class);
                    points.stream().forEach(p -> addPoint.accept(p.loc));
                    
                    // CAD geometry with no points yields an empty footprint instead of an empty
                    // hull.
                    if(closedPoints.isEmpty()) {
                        return GeomNodeUtil.EMPTY_NODE;
                    }
                    
                    // An empty footprint is also returned when triangulation reports failure.
                    if(!dmesh.triangulateConvexHull(0)) {
                        return GeomNodeUtil.EMPTY_NODE;
                    }
                    
                    List<Point2d> chull = dmesh.getConvexHull();
                    // A hull with fewer than three points cannot form a polygon.
                    if(chull.size() < 3) {
                        return GeomNodeUtil.EMPTY_NODE;
                    }
                    
                    Point3d[] basePoints = new Point3d[chull.size()];
                    for(int m = 0; m < chull.size(); ++m) {
                        Point2d p2d = chull.get(m);
                        basePoints[m] = new Point3d(p2d.x, p2d.y, zrange[1]);
                    }
                    
                    IPolygon base = PolyUtil.newPoly(basePoints);
                    // The head height is converted to the geometry length unit before it is
                    // subtracted, so it adds to the depth in the same units as z.
                    Vector3d extrusion = new Vector3d(0, 0, 
                            zrange[0] - zrange[1] - d_props.get(CAD_HEAD_HEIGHT).get(Geometry.LENGTH_UNIT));
                    ExtrudedPoly epoly = new ExtrudedPoly(base, extrusion);
                    return GeomNodeUtil.newNode(epoly);
                });                
    }
    
    /**
     * Ignored while the footprint is derived from CAD, and also when given the same instance. A
     * node is only accepted when getNumPrims(6) is zero. Acceptance regenerates the geometry,
     * topology and search model, but leaves the linked cache alone.
     */
    public void setSearchGeom(IGeomNode geom) {
        if(!isSearchGeomSettable()) {
            return;
        } else if(geom != d_setSearchGeom && 
                geom.getNumPrims(6) == 0) {
            d_setSearchGeom = geom;
            changedEvt(true, true, true, false);
        }
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Only accepts the BlockageGeom produced by manipulation handles. Direct search edits go
        // through setSearchGeom instead.
        if(!(geom instanceof BlockageGeom)) {
            assert(false) : "You probably wanted to use setSearchGeom instead";
            return;
        }
        
        pauseUpdates();
        
        BlockageGeom bgeom = (BlockageGeom)geom;
        DisplayType dt = getDisplayType();
        
        // The node's transform is baked into each child, so the stored search and CAD geometry end
        // up in world coordinates with no pending transform.
        TransformInfo xformInfo = bgeom.getLocalTransform().getInfo();
        if(this.isSearchGeomSettable()) {
            setSearchGeom(bgeom.search.transform(xformInfo));
        }
        
        if(dt == DisplayType.CAD_GEOM) {
            DisplayGeom existingCad = this.getProp(CAD_GEOM).get();
            
            assert(existingCad != null);
            if(existingCad != null) {
                // CAD changes are accepted only when the primitive count is unchanged, so the
                // existing CAD property runs still line up with the primitives.
                boolean primCountMatch = (existingCad.node.getNumPrims(7) ==
                                          bgeom.cad.getNumPrims(7));
                assert(primCountMatch);
                if(primCountMatch) {
                    setProp(CAD_GEOM, new DisplayGeom(
                            bgeom.cad.quickTransform(xformInfo),
                            existingCad.props));
                    if(this.isSearchGeomCalculated()) {
                        // The transformed footprint is stored directly. It is regenerated from the
                        // CAD only when the transform is outside LINKED_SEARCH_GEOM_IDOF. For
                        // example, a translation keeps the moved footprint, while a tilt about the
                        // x axis forces recomputation.
                        d_linkedSearchGeom.set(bgeom.search.transform(xformInfo));
                        boolean regenLinkedSearch = !LINKED_SEARCH_GEOM_IDOF.accept(xformInfo);
                        changedEvt(true, true, true, regenLinkedSearch);
                    }
                }
            }
        }
        
        resumeUpdates();
    }
    
    /**
     * Accepts the transforms under which a vertically extruded footprint stays valid: identity,
     * any translation, rotation about z, scaling with non-zero x and y and a z factor of 1, and
     * mirrors across planes whose normal has no z component. Other transforms in the chain pass
     * only if they are identity. If the chain fails, the matrix is tested again with translation,
     * rotation and scale only. For example, a scale of (2, 2, 1) passes and a scale of (1, 1, 2)
     * does not.
     */
    private static final IDOF LINKED_SEARCH_GEOM_IDOF = new IDOF() {
        @Override
        public boolean accept(TransformInfo ti) {
            if(ti.isIdentity()) {
                return true;
            }
            
            Predicate<TranslateXform> ttest = Predicates.alwaysTrue();
            Predicate<RotateXform> rtest = r -> 
                thunderheadeng.geometry.objs.GeomUtil.isZRotation(r, 1e-9);
            Predicate<ScaleXform> stest = s ->
                !theUtil.eq0(s.x, 1e-6) && !theUtil.eq0(s.y, 1e-6) &&
                theUtil.eq(s.z, 1, 1e-9);
            Predicate<MirrorXform> mtest = mir ->
                theUtil.eq0(mir.plane.z, 1e-9);
            return thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.xform, ttest, mtest, rtest, stest,
                    o -> o.isIdentity())
                    || thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.getMatrix(), ttest, rtest, stest);
        }
        
        public void describeRules(java.util.Set<String> rules) {
            
        }
        
        @Override
        public String toString() {
            return "EgressBlock.LINKED_SEARCH_GEOM_IDOF";
        }
    };
    
    /**
     * The flags cascade: a new linked footprint implies a new search model, and a new search model
     * implies a topology update. For example, changedEvt(false, false, false, true) clears the
     * linked and model caches and marks the topology dirty, but keeps the cached BlockageGeom. The
     * base changedEvt runs on every call.
     */
    public boolean changedEvt(boolean geomChanged, boolean regenTopo, 
            boolean regenSearchModel, boolean regenLinkedSearchGeom) {
        
        regenSearchModel |= regenLinkedSearchGeom;
        regenTopo |= regenSearchModel;
        if(regenLinkedSearchGeom) {
            d_linkedSearchGeom.clear();
        }
        if(regenSearchModel) {
            d_searchModel.clear();
        }
        if(geomChanged) {
            d_cachedGeom.clear();
        }
        if(regenTopo) {
            markTopoDirty();
        }
        return super.changedEvt();
    }
    
    /**
     * Signals the topology change through a TOPOLOGY event. It is protected, so subclasses can
     * change how that is reported.
     */
    protected void markTopoDirty() {
        changedEvt(MerlinData.TOPOLOGY);
    }

    @Override
    public BlockageGeom getGeom() {
        // Built lazily and cleared whenever changedEvt runs with geomChanged set. The room child
        // groups all faces before all edges, which is the order getDisplayGeom's face and edge
        // property runs assume.
        return d_cachedGeom.get(() -> {
                    DisplayType dt = getDisplayType();
                    
                    List<IGeom> faces = new ArrayList<>(); 
                    List<IGeom> edges = new ArrayList<>();
                    
                    for(Pair<IGeom, IGeom> entry : d_roomGeom.values()) {
                        faces.add(entry.v1);
                        edges.add(entry.v2);
                    }
                    
                    List<IGeom> allRoomGeoms = new ArrayList<>(faces.size() + edges.size());
                    allRoomGeoms.addAll(faces);
                    allRoomGeoms.addAll(edges);
                    IGeom roomGeom = thunderheadeng.geometry.objs.GeomUtil.group(allRoomGeoms);
                    IGeomNode roomNode = GeomNodeUtil.newNode(roomGeom);
                    
                    IGeomNode searchGeom = getSearchGeom();
                    IGeomNode cadNode = (dt == DisplayType.CAD_GEOM) 
                                        ? getProp(CAD_GEOM).get().node
                                        : GeomNodeUtil.EMPTY_NODE;
                                        
                    // The search child is marked manipulatable exactly when the footprint is set
                    // by hand.
                    return new BlockageGeom(roomNode, searchGeom, cadNode,
                            this.isSearchGeomSettable());
                });
    }
    
    public IGeomNode getSearchGeom() {
        return isSearchGeomSettable() ? d_setSearchGeom
                                      : getLinkedSearchGeom();
    }
    
    public IGeomNode getSetSearchGeom() {
        return d_setSearchGeom;
    }
    
    /**
     * Soft-cached, and also cleared by changedEvt when regenSearchModel is set. It is built from
     * whichever footprint getSearchGeom currently returns.
     */
    public Model getSearchModel() {
        return d_searchModel.get(() ->
                GeomUtil.toNmtModel((MerlinData)getDomain(),
                        getSearchGeom(), 0));
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        // Blockages only ever connect to rooms.
        return new Class[] { EgressRoom.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Returns the live key set of the room map, so it reflects the latest updateTopo.
        return d_roomGeom.keySet();
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        return true;
    }

    @Override
    public void disconnectFrom(IEgressObj conn) {
        // Geometry is invalidated only when a room was actually removed.
        if(d_roomGeom.remove(conn) != null) {
            changedEvt(true, false, false, false);
        }
    }

    @Override
    public void connectTo(IEgressObj conn) {
        // Connections are only added by updateTopo. This just checks that the room is already
        // recorded.
        assert(d_roomGeom.containsKey(conn));
    }

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        // The room map is transient, so topology is saved here separately from default
        // serialisation.
        oos.writeObject(d_roomGeom);
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        // Replaces the map instance outright with whatever the stream holds, using an unchecked
        // cast.
        d_roomGeom = (Map<EgressRoom, Pair<IGeom, IGeom>>)ois.readObject();
    }

    @Override
    public boolean updateTopo() {
        // A blockage outside any domain reports success without touching its room map.
        MerlinData md = (MerlinData)getDomain();
        if(md == null) { return true; }
        d_roomGeom.clear();
        
        // Only rooms whose bounds meet the footprint's bounding box, within 1e-6, and which allow
        // modifications are considered.
        AABox bounds = this.getSearchGeom().getBoundingBox(new AABox());
        
        Collection<EgressRoom> nearRooms = 
            md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-6), 
                    EgressRoom.class, room -> room.getModificationsAllowed(), 1);
        
        int modelOptions = 0;
        
        for(EgressRoom room : nearRooms) {
            // Each room is intersected with this blockage alone. Rooms in which the blockage gets
            // no face yield null and are left out of the map.
            EgressRoom.RoomBlockageInfo blkgInfo = room.intersectBlockages(
                    Collections.singletonList(this));
            
            EgressModelGeom geom = getModelGeom(room, blkgInfo, modelOptions);
            if(geom == null) { continue; }
            
            List<IGeom> faces = new ArrayList<>();
            List<IGeom> edges = new ArrayList<>();
            geom.getFaceGeom(faces::add);
            geom.getEdgeGeom(edges::add);
            d_roomGeom.put(room, new Pair<>(thunderheadeng.geometry.objs.GeomUtil.group(faces),
                                            thunderheadeng.geometry.objs.GeomUtil.group(edges)));
        }
        
        // Only the cached geometry is cleared. A topology update does not mark the topology dirty
        // again.
        changedEvt(true, false, false, false);
        return true;
    }
    
    /**
     * Uses the caller's intersection result and model option 1, unlike updateTopo's 0. It emits
     * one REMOVABLE geometry styled like the room faces, or nothing when the blockage has no face
     * in the room.
     */
    public void getInfernoGeom(Consumer<InfernoGeom> geoms, IMerlinDispProps dprops,
            EgressRoom room, EgressRoom.RoomBlockageInfo blkgInfo) {
        EgressModelGeom geom = getModelGeom(room, blkgInfo, 1);
        if(geom == null) {
            return;
        }
        
        geoms.accept(new InfernoGeom(this, InfernoType.REMOVABLE, geom,
                this.getRoomFaceProps(dprops)));
    }
    
    protected EgressModelGeom getModelGeom(EgressRoom room, 
            EgressRoom.RoomBlockageInfo blkgInfo, int modelOptions) {
        // A face id of −1 means the intersection gave this blockage no faces in the room.
        final int faceId = blkgInfo.getFaceId(this);
        if(faceId == -1) { return null; }
        Model model = blkgInfo.model;
        
        Predicate<Face> faceFilter = new Predicate<Face>() {
            @Override
            public boolean test(Face o) {
                return o.partOfGroup(faceId);
            }
        };
        
        // keep edges on the boundary of the blockage's faces
        Predicate<Edge> edgeFilter = new Predicate<Edge>() {
            @Override
            public boolean test(Edge o) {
                // Edges in group 1 are never kept.
                if(o.partOfGroup(1)) {
                    return false;
                }
                
                int fCount = 0;
                for(Face f : o.faces) {
                    if(f.partOfGroup(faceId)) {
                        ++fCount;
                    }
                }
                
                // An edge with exactly one neighbouring blockage face lies on the boundary. For
                // example, an edge between a blockage face and the room floor counts 1 and is
                // kept, while an edge between two blockage faces counts 2 and is dropped.
                return fCount == 1;
            }
        };
        
        return new EgressModelGeom(model, room.getInUseEdgeFilter(), faceFilter, edgeFilter, modelOptions);
    }

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        // Projects p onto every stitched face in every room and keeps the nearest result. It
        // returns null when no room geometry is recorded.
        double closestDistSq = Double.MAX_VALUE;
        Point3d closestPoint = null;
        
        for(Pair<IGeom, IGeom> roomGeom : d_roomGeom.values()) {
            for(IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class)) {
                Point3d proj = face.project(p);
                double distSq = proj.distanceSquared(p);
                if(distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closestPoint = proj;
                }
            }
        }
        
        return closestPoint;
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        // A representative point on the faces stitched into the adjacent room. It is the first
        // polygon's first vertex, or else the first vertex of a triangulated face. The origin is
        // returned when no recorded geometry yields a point.
        Pair<IGeom, IGeom> roomGeom = d_roomGeom.get(adj);
        assert(roomGeom != null);
        if(roomGeom == null) {
            return new Point3d();
        }
        
        for(IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class)) {
            if(face instanceof IPolygon) {
                IPolygon poly = (IPolygon)face;
                return poly.getPoint(0, 0);
            }
            thunderheadeng.geometry.objs.Mesh m = face.triangulate(1e-6);
            if(m.vertices.length > 0) {
                return m.vertices[0];
            }
        }
        
        assert(false);
        return new Point3d();
    }
    
    public void takeDepSnapshot(DepList deps) {
        // Records weak links to the material array, the CAD geometry's dependencies and the tags.
        // replaceDependency is what swaps these values out.
        deps.add(DLink.WEAK, d_props.get(MerlinData.MATERIAL));
        DisplayGeom dg = this.getProp(CAD_GEOM).orElse(null);
        if(dg != null) {
            GeomUtil.takeDepSnapshotCadGeom(deps, dg.node, dg.props);
        }
        deps.add(DLink.WEAK, (Collection<?>)d_props.get(MerlinData.TAGS));
    }

    @Override
    public void replaceDependency(MerlinData md, Object old, Object replacement) {
        // Pausing groups the material, CAD and tag replacements so they are reported together.
        this.pauseUpdates();
        IMaterial[] mats = d_props.get(MerlinData.MATERIAL);
        if(mats.length > 0) {
            // The material array is expected to hold a single entry, matching the constructor. It
            // is replaced only when that entry is the same reference as old.
            assert(mats.length == 1);
            if(old == mats[0]) {
                this.setProp(MerlinData.MATERIAL, new IMaterial[] { (IMaterial)replacement });
            }
        }
        
        DisplayGeom dg = this.getProp(CAD_GEOM).orElse(null);
        if(dg != null) {
            dg = GeomUtil.replaceDependency(md, old, replacement, dg.node, dg.props);
            // The CAD geometry is written back only when GeomUtil returns a non-null result.
            if(dg != null) {
                this.setProp(CAD_GEOM, dg);
            }
        }
        
        TagsUtil.replaceDependency(this, old, replacement);
        
        this.resumeUpdates();
    }
}
