/*
 * Models an occupant source that either fills an axis-aligned box region or feeds an egress
 * component, keeping most of its settings in one key-to-value map that is read and written only
 * through get and set. Reads fall back to each property's default when its key is absent, and
 * writes raise change events for that property, so generic property access, undo restore and
 * dependency replacement all pass through the same pair of methods. Profile, behavior and
 * group-template choices are weighted urns whose members are recorded as weak dependencies and
 * rewritten when those objects are replaced or deleted. The class also supplies the region's
 * display geometry and a dialog that builds a repeating on/off flow-rate step function.
 */
package merlin.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.Function1dProp;
import merlin.data.stat.AutoCurve;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.value.Function1dEditorFactory;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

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
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Region sources draw and edit their box, while component sources return an empty display geometry
 * and report their component's geometry from getGeom.
 */
public class OccSourceObj extends NamedMerlinObj
    implements ICompElement, Cloneable, IRestorable, IMerlinGeomSrc, IDirectDependent<MerlinData> {
  static final long serialVersionUID = 1L;

  /**
   * Persons per second, built from a dimensionless unit relabelled "pers"; the flow-rate property,
   * its editor variable and the step-function dialog all use this unit.
   */
  public static final Unit FLOWRATE_UNIT = Unit.ONE.alternate("pers").divide(SI.SECOND);

  /**
   * Defaults to a constant 1 pers/s; newFlowrateProp also offers the step-function dialog as a
   * predefined function.
   */
  public static final Function1dProp PROP_FLOW_RATE =
      OccSourceObj.newFlowrateProp(
          "OccSource.Flowrate",
          Intl.intl("Flow Rate"),
          Intl.intl("Modifies flow rate as a function of time."),
          new ConstFunction1d(new UnitDouble(1, OccSourceObj.FLOWRATE_UNIT)));

  /**
   * Weighted urns of profiles, behaviors and group templates; each defaults to a new empty Urn.
   */
  public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST =
      new IPropertySet.Prop<IUrn<OccProfile>>(
          "OccSource.PROFILE_DIST", new Urn<OccProfile>());

  public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST =
      new IPropertySet.Prop<IUrn<Behavior>>(
          "OccSource.BEHAVIOR_DIST", new Urn<Behavior>());

  public static final IPropertySet.Prop<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST =
      new IPropertySet.Prop<IUrn<OccGroupTypeObj>>(
          "OccSource.GROUP_TEMPLATE_DIST", new Urn<OccGroupTypeObj>());

  /**
   * Per-source settings declared as profile properties so they carry display names;
   * enforce-flow-rate defaults to an Urn of false and the component to null.
   */
  public static final OccProfile.Prop<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE =
      OccSourceObj.newProfileProp(
          "OccSource.ENFORCE_FLOWRATE",
          new Urn<>(false),
          Intl.intl("Enforce Flow Rate"),
          "");

  public static final OccProfile.Prop<List<Point3d>> PROP_SPAWN_LOCS =
      OccSourceObj.newProfileProp(
          "OccSource.SPAWN_LOCS",
          Collections.<Point3d>emptyList(),
          Intl.intl("Occupant Locations"),
          "");

  public static final OccProfile.Prop<IUrn<Boolean>> PROP_EMIT_AT_MAX_VEL =
      OccSourceObj.newProfileProp(
          "OccSource.EMIT_AT_MAX_VEL",
          new Urn<>(true),
          Intl.intl("Emit at Maximum Velocity"),
          "");

  public static final OccProfile.Prop<IEgressComp> PROP_COMPONENT =
      OccSourceObj.newProfileProp(
          "OccSource.COMPONENT", null, Intl.intl("Component"), "");

  /**
   * Builds a profile-typed property in no profile group with an identity value converter, so the
   * value stored is the value read back.
   */
  private static <T> OccProfile.Prop<T> newProfileProp(
      String key, T defVal, String displayName, String description) {
    return new OccProfile.Prop<>(
        OccProfile.Group.NONE, key, 0L, defVal, false, displayName, description, null, v -> v, null, null);
  }

  @Deprecated
  public static final IPropertySet.Prop<UnitDouble> PROP_GROUP_PROPORTION =
      new IPropertySet.Prop<UnitDouble>(
          "OccGroupObj.SLOWDOWN_TIME", new UnitDouble(0, NonSI.PERCENT));

  /**
   * Same key object as MerlinData.SEED, so getSeed and the loader for older streams read and write
   * the same map entry.
   */
  public static final IPropertySet.Prop<Long> PROP_SEED = MerlinData.SEED;

  /**
   * Same key object as the profile property, so membership tests against
   * SUPPORTED_OCC_PROFILE_PROPS match it.
   */
  public static final IPropertySet.Prop<ICurve> PROP_INIT_ORIENT = OccProfile.PROP_INIT_ORIENT;

  // these are the only OccProfile props we support
  private static final Set<IPropertySet.Prop<?>> SUPPORTED_OCC_PROFILE_PROPS =
      Sets.fromArrayHS(OccSourceObj.PROP_INIT_ORIENT);

  /**
   * Filled once in the static block and returned as-is by getPropTypes whatever options are
   * passed, so every caller sees this one mutable instance.
   */
  public static final Set<Object> PROP_TYPES = new HashSet<>();

  /**
   * Boolean pseudo-property meaning that this source sets its own value for prop. It stores
   * nothing: get answers whether prop's key is present in the map, and set adds the default or
   * removes the key. Its own key is empty and equality depends only on the wrapped prop, so a
   * freshly built instance matches the one registered in PROP_TYPES.
   */
  public static class ProfileOverride<T> extends IPropertySet.Prop<Boolean> {
    public final IPropertySet.Prop<T> prop;

    public ProfileOverride(IPropertySet.Prop<T> prop) {
      super("", false);
      this.prop = prop;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof ProfileOverride && ((ProfileOverride<?>) obj).prop.equals(prop);
    }

    @Override
    public int hashCode() {
      // Derived from prop alone, matching equals, which compares only prop.
      return 11498275 + prop.hashCode();
    }

    @Override
    public String toString() {
      return "[OccSourceObj.ProfileOverride:" + prop.key + "]";
    }
  }

  /**
   * Accepts occupiable components whose occupants are allowed, and rejects elevator rooms even
   * when they allow occupants.
   */
  public static final Predicate<IEgressComp> occsAllowedFilter() {
    return r -> (r instanceof IEgressOccupiable && ((IEgressOccupiable) r).getOccupantsAllowed())
        && !(r instanceof ElevatorRoom);
  }

  /**
   * Both flags live outside the property map; isVisible is true only when both are set.
   */
  private boolean d_visible = true;
  private boolean d_enabled = true;

  /**
   * Region bounds, used only by REGION sources; the component constructor leaves it null.
   */
  private AABox d_box;

  /**
   * Property values keyed by Prop.key; replaced wholesale by init and restoreFrom, and copied by
   * clone.
   */
  private Map<Object, Object> d_data;
  /**
   * Fixed by the constructor and kept outside the property map.
   */
  private OccSourceType type;

  static {
    // Registers the properties generic property access exposes: the thirteen listed ones plus one
    // ProfileOverride per supported profile property, which for the set above is only the initial
    // orientation.
    PROP_TYPES.addAll(
        Sets.fromArrayHS(
            NAME,
            PROP_FLOW_RATE,
            PROP_PROFILE_DIST,
            PROP_BEHAVIOR_DIST,
            PROP_GROUP_TEMPLATE_DIST,
            PROP_ENFORCE_FLOWRATE,
            PROP_EMIT_AT_MAX_VEL,
            PROP_SPAWN_LOCS,
            PROP_COMPONENT,
            PROP_SEED,
            MerlinData.VISIBILITY,
            MerlinData.ENABLED,
            MerlinData.TAGS));

    for (IPropertySet.Prop<?> prop : OccSourceObj.SUPPORTED_OCC_PROFILE_PROPS)
      PROP_TYPES.add(new ProfileOverride<>(prop));
  }

  /**
   * init runs after the box and type are set and installs a fresh property map.
   */
  public OccSourceObj(String name, AABox box) {
    super(name);
    d_box = box;
    type = OccSourceType.REGION;
    init();
  }

  /**
   * init must run before the component is stored, because it replaces the map that set writes
   * into; d_box stays null.
   */
  public OccSourceObj(String name, IEgressComp component) {
    super(name);
    type = OccSourceType.EGRESS_COMPONENT;
    init();
    set(OccSourceObj.PROP_COMPONENT, component);
  }

  /**
   * d_enabled is set before defaultReadObject so a stream without that field leaves it true
   * instead of false, and a missing type likewise becomes REGION. Streams before 0154 get
   * emit-at-max-velocity forced off, and streams before 0155 take their seed from
   * MerlinOIS.nextPre155OccSourceSeed.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    d_enabled = true;

    in.defaultReadObject();

    if (type == null) type = OccSourceType.REGION;

    if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0154))
      set(
          OccSourceObj.PROP_EMIT_AT_MAX_VEL,
          new Urn<>(false)); // before 0154, never emitted at max velocity

    if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0155))
      set(MerlinData.SEED, MerlinOIS.nextPre155OccSourceSeed(in));
  }

  /**
   * True when any urn entry is not md's NO_GROUP_TYPE, compared by identity; an empty urn gives
   * false.
   */
  public boolean isGrouped(MerlinData md) {
    return get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).stream()
        .anyMatch(gt -> gt != md.occGroupTypes.NO_GROUP_TYPE);
  }

  /**
   * Starts a new map, discarding earlier values, then draws a seed and turns on the
   * initial-orientation override, which first stores that property's default and then replaces it
   * with an AutoCurve in radians.
   */
  public void init() {
    d_data = new ListMap();

    set(PROP_SEED, MerlinUtil.newSeed());

    set(new ProfileOverride<ICurve>(PROP_INIT_ORIENT), true);
    set(PROP_INIT_ORIENT, new AutoCurve(SI.RADIAN));
  }

  public long getSeed() {
    return get(MerlinData.SEED);
  }

  /**
   * Raises a change event after the rename so listeners see the new name.
   */
  @Override
  public void setName(String name) {
    super.setName(name);
    changedEvt();
  }

  /*--------------------------------------------------*/
  /* Restorable methods                               */
  /*--------------------------------------------------*/

  @Override
  public void restoreFrom(Object obj) {
    // Takes the map reference from the snapshot made by getRestoreObj, which already owns a copy
    // through clone; TOPOLOGY is raised because the box and every property may have changed.
    OccSourceObj c = (OccSourceObj) obj;
    d_box = c.d_box;
    d_data = c.d_data;
    d_visible = c.d_visible;
    d_enabled = c.d_enabled;
    changedEvt(MerlinData.TOPOLOGY);
  }

  @Override
  public Object getRestoreObj() {
    // The undo snapshot is a clone, so its map is independent of later edits to this object.
    return clone();
  }

  @Override
  public OccSourceObj clone() {
    // super.clone would share d_data; the new ListMap gives the clone its own map, so later puts
    // or removes on one object don't show in the other.
    OccSourceObj clone = (OccSourceObj) super.clone();
    clone.d_data = new ListMap(d_data);
    return clone;
  }

  @Override
  public Set<Object> getPropTypes(int options) {
    return OccSourceObj.PROP_TYPES;
  }

  @Override
  public <T> void setProperty(Object prop, T value) {
    // Prop keys are tested first and go to the map; only other keys reach the name, visibility and
    // enabled branches, and any remaining key is ignored.
    if (prop instanceof IPropertySet.Prop) {
      set((IPropertySet.Prop) prop, value);
      return;
    }

    if (prop == NAME) setName((String) value);
    else if (prop == MerlinData.VISIBILITY) setVisible((Boolean) value);
    else if (prop == MerlinData.ENABLED) setEnabled((Boolean) value);
  }

  @Override
  public Object getProperty(Object prop) {
    // Name, visibility and enabled are tested before the map lookup so they come from their own
    // fields; unknown non-Prop keys give NOT_SUPPORTED.
    if (prop == NAME) return getName();
    else if (prop == MerlinData.VISIBILITY) return isVisible();
    else if (prop == MerlinData.ENABLED) return isEnabled();
    else if (prop instanceof IPropertySet.Prop) return get((IPropertySet.Prop<?>) prop);
    else return NOT_SUPPORTED;
  }

  /**
   * False for properties outside SUPPORTED_OCC_PROFILE_PROPS even if their key is in the map.
   */
  public <T> boolean isOccProfilePropOverridden(IPropertySet.Prop<T> prop) {
    return isOccProfilePropSupported(prop) && get(new ProfileOverride<T>(prop));
  }

  public static <T> boolean isOccProfilePropSupported(IPropertySet.Prop<T> prop) {
    return SUPPORTED_OCC_PROFILE_PROPS.contains(prop);
  }

  public <T> T get(IPropertySet.Prop<T> prop) {
    // An override's answer is whether the wrapped property's key is present, not a stored Boolean.
    if (prop instanceof ProfileOverride) {
      ProfileOverride<?> po = (ProfileOverride<?>) prop;
      return (T) Boolean.valueOf(d_data.containsKey(po.prop.key));
    }
    // Absent keys give the property default, e.g. a new source reads PROP_EMIT_AT_MAX_VEL as
    // Urn(true), since init never stores it.
    return (T) d_data.getOrDefault(prop.key, prop.defVal);
  }

  public <T> void set(IPropertySet.Prop<T> prop, T value) {
    if (prop instanceof ProfileOverride) {
      ProfileOverride<?> po = (ProfileOverride<?>) prop;

      // Unsupported properties trip the assert when assertions are enabled and are otherwise
      // ignored by the return below.
      assert isOccProfilePropSupported(po.prop);
      boolean override = (Boolean) value;
      if (!isOccProfilePropSupported(po.prop)) return;
      // Turning an override on stores the default through setProperty, which re-enters this method
      // and raises that property's event; on when already on, or off when already off, does
      // nothing.
      if (override && !d_data.containsKey(po.prop.key)) setProperty(po.prop, po.prop.defVal);
      else if (!override && d_data.containsKey(po.prop.key)) {
        // Removing the key makes get fall back to the default, which is how "not overridden" is
        // represented.
        d_data.remove(po.prop.key);
        changedEvt(po.prop);
      }
      return;
    }
    // The put and the change events run between pauseUpdates and resumeUpdates; keep the pair
    // balanced if an early return is added.
    pauseUpdates();
    d_data.put(prop.key, value);
    // A component change also raises SELECTION_CHANGED besides the property's own event.
    if (prop == PROP_COMPONENT) {
      assert value == null
              || value instanceof IEgressOccupiable
              || value instanceof EgressDoor;
      changedEvt(MerlinData.SELECTION_CHANGED);
    }
    changedEvt(prop);
    resumeUpdates();
  }

  public boolean isEnabled() {
    return d_enabled;
  }

  public void setEnabled(boolean enabled) {
    // Events fire only on an actual change; VISIBILITY is included because isVisible depends on
    // this flag.
    if (enabled != d_enabled) {
      d_enabled = enabled;
      changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
    }
  }

  @Override
  public void setVisible(boolean visible) {
    // Unlike setEnabled, the event fires even when the value is unchanged.
    d_visible = visible;
    changedEvt(MerlinData.VISIBILITY);
  }

  @Override
  public boolean isVisible() {
    // A disabled source reports invisible whatever d_visible holds.
    return d_visible && d_enabled;
  }

  public void takeDepSnapshot(DepList deps) {
    // Records weak links to the distinct members of each urn and to the tags, the objects
    // replaceDependency below knows how to swap.
    deps.add(DLink.WEAK, get(PROP_PROFILE_DIST).getUnique());
    deps.add(DLink.WEAK, get(PROP_BEHAVIOR_DIST).getUnique());
    deps.add(DLink.WEAK, get(PROP_GROUP_TEMPLATE_DIST).getUnique());
    deps.add(DLink.WEAK, get(MerlinData.TAGS));
  }

  @Override
  public void replaceDependency(MerlinData md, Object old, Object replacement) {
    // Dispatches on the type of the replaced object; anything else is handed to the tag handling.
    if (old instanceof OccProfile)
      replaceUrnValue(PROP_PROFILE_DIST, (OccProfile) old, (OccProfile) replacement);
    else if (old instanceof Behavior)
      replaceUrnValue(PROP_BEHAVIOR_DIST, (Behavior) old, (Behavior) replacement);
    else if (old instanceof OccGroupTypeObj)
      replaceUrnValue(
          PROP_GROUP_TEMPLATE_DIST, (OccGroupTypeObj) old, (OccGroupTypeObj) replacement);
    else {
      TagsUtil.replaceDependency(this, old, replacement);
    }
  }

  /**
   * Copies the weights into an identity map, moves the old entry's weight onto the replacement,
   * summing if it is already present, and stores a new InfiniteUrn. For example {A:0.3, B:0.7}
   * with A replaced by B becomes {B:1.0}. Returns false, leaving the property untouched, when old
   * is not in the urn.
   */
  private <T> boolean replaceUrnValue(IPropertySet.Prop<IUrn<T>> prop, T old, T repl) {
    IUrn<T> urn = get(prop);
    Map<T, Double> dists = urn.getWeights();
    if (!dists.containsKey(old)) return false;

    dists = new LinkedIdentityHashMap(dists);
    Double oldDist = dists.remove(old);
    dists.merge(repl, oldDist, Double::sum);
    set(prop, new InfiniteUrn<T>(dists));
    return true;
  }

  /*--------------------------------------------------*/
  /* IMerlinGeomSrc methods                           */
  /*--------------------------------------------------*/

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // Only REGION sources draw anything; component sources return an empty display geom.
    switch (type) {
      case REGION:
        {
          // Edges
          PropsBuilder gprops = new PropsBuilder();
          // Twelve edge props, one per line segment built below, followed by six face props for
          // the faces of the translucent box.
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
          // Faces
          Color translucentGreen = new Color(0, 255, 0, 120);
          gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
          gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
          gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
          gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
          gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
          gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
          AABoxGeom geom = getRegionAreaGeom();
          // p1..p4 walk the bottom rectangle at min.z and p5..p8 the top rectangle at max.z in the
          // same order, so pN and pN+4 are vertically aligned.
          Point3d min = geom.min, max = geom.max; // making bbox corners
          Point3d p1 = geom.min,
              p2 = new Point3d(max.x, min.y, min.z),
              p3 = new Point3d(max.x, max.y, min.z),
              p4 = new Point3d(min.x, max.y, min.z);
          Point3d p5 = new Point3d(min.x, min.y, max.z),
              p6 = new Point3d(max.x, min.y, max.z),
              p7 = geom.max,
              p8 = new Point3d(min.x, max.y, max.z);
          // create line segs and the box
          List<LineSeg> lss = new ArrayList<>();
          // Four bottom edges, four verticals p1-p5 through p4-p8, then four top edges.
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

          List<IGeom> geoms = new ArrayList<IGeom>();
          geoms.addAll(lss);
          geoms.add(geom); // add edges and box separately!
          // Lines and box form one group, so a single node carries both the outline and the faces.
          IGeom result = GeomUtil.group(geoms);
          return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
        }
      case EGRESS_COMPONENT:
        {
          return DisplayGeom.EMPTY;
        }
      default:
        // Unreachable for the two enum values; with assertions off it falls through to return
        // null.
        assert false;
    }
    return null;
  }

  @Override
  public void setGeom(IGeomNode node) {
    // Only a geometry that is an axis-aligned box after flattening is taken; anything else leaves
    // the region unchanged and raises no event.
    IGeom geom = node.flatten().getLocalGeom();
    if (!(geom instanceof AABoxGeom)) return;

    Point3d min = ((AABoxGeom) geom).min, max = ((AABoxGeom) geom).max;
    d_box = new AABox(min, max);

    changedEvt();
  }

  @Override
  public IGeomNode getGeom() {
    switch (type) {
      case REGION:
        return GeomNodeUtil.newNode(getRegionAreaGeom());
      case EGRESS_COMPONENT:
        // A component source with no component yet yields the empty node instead of calling into a
        // null component.
        if (Objects.equals(get(PROP_COMPONENT), null)) return DisplayGeom.EMPTY.node;
        return getComponent().getGeom();
      default:
        assert false;
    }
    return null;
  }

  private AABoxGeom getRegionAreaGeom() {
    // A new AABoxGeom is built from d_box on each call.
    return new AABoxGeom(d_box);
  }

  /*--------------------------------------------------*/
  /* OccSourceObj methods                             */
  /*--------------------------------------------------*/

  private static Function1dProp newFlowrateProp(
      String name, String desc, String longDesc, IFunction1d defVal) {
    // The predefined entry opens the step-function dialog over the editing component and yields
    // its function, or null when it is not confirmed.
    Function<Component, IFunction1d> f = comp -> OccSourceObj.newStepFunctionDialog(comp);
    final Function1dProp.PredefFunction[] predefs =
        new Function1dProp.PredefFunction[] {
          new Function1dProp.PredefFunction(Intl.intl("Step Function"), Intl.intl("Step Function"), f)
        };

    // Same unit as FLOWRATE_UNIT, turned into a UnitSystem type id for the flow-rate variable.
    int persPerSecType = UnitSystem.getType(Unit.ONE.alternate("pers").divide(SI.SECOND));
    // The integration entry labels total occupants and takes runTimeMax from the simulation
    // parameters; both variables are bounded below by zero.
    return new Function1dProp(
        name,
        "",
        defVal,
        desc,
        longDesc,
        Intl.intl("Flow Rate by Time"),
        new Function1dProp.Integration(
            Intl.intl("Total Occupants: "), md -> md.simParams.runTimeMax),
        new Function1dProp.Var(
            Intl.intl("Time"),
            Intl.intl("Duration"),
            UnitSystem.TIME,
            UnitDoubleVR.above(SIUS.newud(0.0, UnitSystem.TIME), true)),
        new Function1dProp.Var(
            Intl.intl("Flow Rate"),
            persPerSecType,
            UnitDoubleVR.above(SIUS.newud(0.0, persPerSecType), true)),
        new UnitDouble[] {
          SIUS.newud(0.0, UnitSystem.TIME), SIUS.newud(0.0, UnitSystem.OCCS), null, null
        },
        Function1dEditorFactory.OCC_FLOWRATE_TYPES,
        predefs);
  }

  /**
   * Group container for sources; newGroup returns the same type, so nested groups also hold
   * OccSourceObj.
   */
  public static class OccSourceComp extends Composite<OccSourceObj> {
    static final long serialVersionUID = 1834487306479339241L;

    public OccSourceComp() {
      this(Intl.intl("Occupant Sources"));
    }

    public OccSourceComp(String name) {
      super(name);
    }

    @Override
    public Composite<?> newGroup(String name) {
      return new OccSourceComp(name);
    }

    @Override
    public String getNewGroupName() {
      return Intl.intl("Occupant Source Group");
    }
  }

  /**
   * Widest occupant shape over the profiles in the profile urn, compared with
   * UnitDouble.compareTo; returns null when the urn has no profiles. Every urn entry is cast to
   * OccProfile.
   */
  public UnitDouble getMaxWidth() {
    UnitDouble maxWidth = null;
    IUrn<?> propUrn = get(PROP_PROFILE_DIST);
    for (Object o : propUrn.getWeights().keySet()) {
      OccProfile prof = (OccProfile) o;
      OccProfile.OccShape shape = prof.getProperty(OccProfile.PROP_SHAPE);
      UnitDouble shapeWidth = shape.getWidth();
      if (maxWidth == null || shapeWidth.compareTo(maxWidth) > 0) maxWidth = shapeWidth;
    }
    return maxWidth;
  }

  private static IFunction1d newStepFunctionDialog(Component comp) {
    // Without a component there is no window to parent the dialog, so nothing is created.
    if (comp == null) return null;

    Window parent = SwingUtilities.getWindowAncestor(comp);
    final OccSourceObj.FlowrateStepFunctionDialog dlg =
        new OccSourceObj.FlowrateStepFunctionDialog(
            parent, Intl.intl("Create Step Function"), 9);

    IFunction1d function = null;
    // Only a doModal result of 1 builds a function; any other result returns null.
    if (dlg.doModal() == 1) {
      dlg.validateData(true, false);
      function = dlg.createStepFunction();
    }
    return function;
  }

  /**
   * Collects a rate, an initial delay, on and off durations and a cycle count, and turns them into
   * impulse intervals.
   */
  private static class FlowrateStepFunctionDialog extends guiDialog {
    private static final long serialVersionUID = 1L;

    private MerlinUDF flowrateField;
    private MerlinUDF delayField; // initial delay before the first cycle
    private MerlinUDF onField; // e.g. 10 sec
    private MerlinUDF offField; // e.g. 20 sec
    private guiIntField countField; // cycle count; 10 cycles

    public FlowrateStepFunctionDialog(Window parent, String name, int options) {
      super(parent, name, options);
      final guiPanel panel = new guiPanel();
      final GridBagHelper gb = new GridBagHelper(panel);

      flowrateField = new MerlinUDF(1.0, DoubleVR.above(0.0, true), OccSourceObj.FLOWRATE_UNIT);

      onField = new MerlinUDF(10.0, DoubleVR.above(0.0, false), SI.SECOND);
      delayField = new MerlinUDF(0.0, DoubleVR.above(0.0, true), SI.SECOND);
      offField = new MerlinUDF(20.0, DoubleVR.above(0.0, true), SI.SECOND);
      countField = new guiIntField(10, IntVR.above(0, false));

      gb.addRow(new Object[] {Intl.intl("Flow Rate:"), flowrateField});
      gb.addRow(new Object[] {Intl.intl("Initial Delay:"), delayField});
      gb.addRow(new Object[] {Intl.intl("On Duration:"), onField});
      gb.addRow(new Object[] {Intl.intl("Off Duration:"), offField});
      gb.addRow(new Object[] {Intl.intl("Number of Cycles:"), countField});

      gb.finalizeRows();
      setDialogComponent(panel);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify)) return false;

      return true;
    }

    public IFunction1d createStepFunction() {
      // All times are read in seconds; the flow rate keeps its own unit and is attached to every
      // interval.
      final double initialDelay = ((UnitDouble) delayField.getValue()).get(SI.SECOND);
      final double onDuration = ((UnitDouble) onField.getValue()).get(SI.SECOND);
      final double offDuration = ((UnitDouble) offField.getValue()).get(SI.SECOND);
      final double periodLength = onDuration + offDuration;
      final int numberOfPeriods = (Integer) countField.getValue();
      final UnitDouble flowrate = (UnitDouble) flowrateField.getValue();

      final ArrayList<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>();

      // Adds one interval starting at startTime, lasting duration, at the given rate, and returns
      // its end time; off only advances time and adds no interval.
      final TriFunction<Double, UnitDouble, Double, Double> hcycle =
          (startTime, rate, duration) -> {
            intervals.add(
                new RandomizedImpulseFunction1d.Interval(
                    new UnitDouble(startTime, SI.SECOND),
                    new UnitDouble(duration, SI.SECOND),
                    rate));
            return startTime + duration;
          };
      final BiFunction<Double, Double, Double> on = (t, duration) -> hcycle.apply(t, flowrate, duration);
      final BiFunction<Double, Double, Double> off = (t, duration) -> t + duration;

      double t = 0;
      // t becomes initialDelay; only the continuous branch below uses it, because the loop
      // recomputes t from initialDelay.
      if (initialDelay > 0) t = off.apply(0d, initialDelay);

      // When the on duration equals the period (off duration zero) the cycles touch, so a single
      // interval of numberOfPeriods × onDuration is made; 10 cycles of 10 s give one 100 s
      // interval starting at the delay.
      if (theUtil.eq(onDuration, periodLength, 0)) t = on.apply(t, numberOfPeriods * onDuration);
      else {
        // Cycle n starts at initialDelay + n × period. With the defaults (delay 0, on 10 s, off 20
        // s, 10 cycles) the loop makes 10 s intervals at 0, 30, …, 240.
        for (int perNum = 0; perNum < numberOfPeriods - 1; ++perNum) {
          t = initialDelay + perNum * periodLength;
          t = on.apply(t, onDuration);
          t = off.apply(t, offDuration);
        }
        // The last cycle gets its on interval but no trailing off period, here at 270 s; with one
        // cycle the loop is skipped and only this interval at initialDelay is made.
        t = initialDelay + (numberOfPeriods - 1) * periodLength;
        t = on.apply(t, onDuration);
      }
      intervals.trimToSize();

      return new RandomizedImpulseFunction1d(
          RandomizedImpulseFunction1d.Distribution.UNIFORM, intervals);
    }
  }

  public enum OccSourceType {
    REGION,
    EGRESS_COMPONENT;
  }

  public IEgressComp getComponent() {
    return get(OccSourceObj.PROP_COMPONENT);
  }

  public OccSourceObj.OccSourceType getType() {
    return type;
  }

  /**
   * Distinct profiles in insertion order as a LinkedHashSet; the raw cast relies on the urn
   * holding only OccProfile.
   */
  public Set<OccProfile> getAllProfiles() {
    return (Set) get(PROP_PROFILE_DIST).getUnique(LinkedHashSet.class);
  }

  public Set<Behavior> getAllBehaviors() {
    return (Set) get(PROP_BEHAVIOR_DIST).getUnique(LinkedHashSet.class);
  }

  public Set<OccGroupTypeObj> getAllGroupTemplates() {
    return (Set) get(PROP_GROUP_TEMPLATE_DIST).getUnique(LinkedHashSet.class);
  }

  // for deleting OccGroupTypeObjs: removes the group templates being deleted from the group
  // template distribution of every occ source that references them
  public static void removeOccGroupTemplatesReferences(
      MerlinData md, Collection<OccGroupTypeObj> groupTemplatesToDel) {
    // Only sources whose urn holds a template being deleted are changed, and for those an undo
    // entry for the property is recorded before the change.
    for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
      IUrn<OccGroupTypeObj> groupTemplateDist = source.get(PROP_GROUP_TEMPLATE_DIST);
      if (groupTemplateDist == null) continue;
      // Matches are collected first so the weights map is not modified while it is being iterated.
      Set<OccGroupTypeObj> toRemove = new LinkedIdentityHashSet<>();
      Map<OccGroupTypeObj, Double> weights = groupTemplateDist.getWeights();
      for (OccGroupTypeObj obj : weights.keySet()) if (groupTemplatesToDel.contains(obj)) toRemove.add(obj);
      if (toRemove.isEmpty()) continue;

      Undo.insertUndoEntry_propRestore(md, Collections.singleton(source), PROP_GROUP_TEMPLATE_DIST);
      // Edits an identity-keyed copy, leaving the current urn's weights untouched, then stores a
      // new urn through setProperty so the change events fire.
      Map<OccGroupTypeObj, Double> newWeights = new LinkedIdentityHashMap<>(weights);
      for (OccGroupTypeObj obj : toRemove) newWeights.remove(obj);
      source.setProperty(PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newWeights));
    }
  }
}
