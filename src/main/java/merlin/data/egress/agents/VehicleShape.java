package merlin.data.egress.agents;

import inferno.geom.Inter;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** Vehicle Shape Description */
public class VehicleShape
    extends AMerlinObj
    implements Serializable, ICompElement, IRestorable, ISurrogate, IDirectDependent<MerlinData> {

  private static final long serialVersionUID = -425533861258326633L;

  /**
   * Default footprints are axis-aligned rectangles centered on the origin, with length along x, in
   * metres.
   */
  private static Point3d[] pointsWheelchair;
  private static IPolygon polygonWheelchair;
  private static Point3d[] attachedAgentsPositionsWheelchair;

  private static Point3d[] pointsBed;
  private static IPolygon polygonBed;
  private static Point3d[] attachedAgentsPositionsBed;

  static {
    double widthWC = 0.76;
    double lengthWC = 1.32;
    double fullLengthWC = 1.72;

    pointsWheelchair = generateRectangle(lengthWC, widthWC);
    polygonWheelchair = new NGon(pointsWheelchair);

    // The wheelchair pusher stands 0.15 inside the rear end of the full length: -(1.72/2 - 0.15) =
    // -0.71.
    Point3d p1 = new Point3d(-(fullLengthWC / 2 - 0.15), 0, 0);
    attachedAgentsPositionsWheelchair = new Point3d[] { p1 };

    double widthB = 1.0;
    double lengthB = 2.15;
    // The bed's full length includes 0.3 at each end: 2.15 + 0.6 = 2.75. This puts the two
    // attendants at ±(1.375 - 0.15) = ±1.225 on x.
    double fullLengthB = lengthB + 0.6;

    pointsBed = generateRectangle(lengthB, widthB);
    polygonBed = new NGon(pointsBed);

    Point3d p2 = new Point3d(-(fullLengthB / 2 - 0.15), 0, 0);
    Point3d p3 = new Point3d(fullLengthB / 2 - 0.15, 0, 0);
    attachedAgentsPositionsBed = new Point3d[] { p2, p3 };
  }

  /**
   * The absence of a vehicle is represented by null, so callers must null-check rather than
   * compare against a sentinel object.
   */
  public static final VehicleShape NONE = null;

  /** The prop name. */
  public static final Prop<String> PROP_NAME = new Prop<>("VehicleShape.NAME", "");
  /** The prop desc. */
  public static final Prop<String> PROP_DESC = new Prop<>("VehicleShape.DESC", "");
  /** The prop height. */
  public static final Prop<UnitDouble> PROP_HEIGHT = new Prop<>("VehicleShape.HEIGHT", new UnitDouble(1.0, SI.METER));

  /**
   * Describes the type of animation a {@link VehicleShape} requires of its
   * occupant.
   */
  public enum AnimType implements ILabeledEnum {
    /** Occupant uses their default animation. */
    NORMAL(Intl.intl("Default"), Intl.intl("The occupant uses the animation defined in the their profile.")),
    /** Occupant operates a wheelchair. */
    WHEELCHAIR(Intl.intl("Wheelchair"), Intl.intl("The occupant uses an animation where they operate a wheelchair."), "default", "wheelchair"),
    /** Occupant lies on their back. */
    BED(Intl.intl("Bed"), Intl.intl("The occupant uses an animation where they lie on their back."), "default", "lay");

    /** The display name/label of the enum. */
    public final String displayName;
    /** The display description of the enum. */
    public final String displayDesc;
    /** Tags used to select the occupant's animations. */
    public final Set<String> tags;

    AnimType(String name, String desc, String... tags) {
      this.displayName = name;
      this.displayDesc = desc;
      this.tags = Sets.fromArrayLHS(tags);
    }

    @Override
    public String getName() {
      return displayName;
    }

    @Override
    public String getDescription() {
      return displayDesc;
    }
  }

  /**
   * The prop anim type.
   * 
   * @deprecated replaced by {@link VehicleShape#PROP_ANIM_TAGS}; still read
   *             when loading older data.
   */
  @Deprecated
  public static final Prop<AnimType> PROP_ANIM_TYPE = new Prop<>("VehicleShape.ANIM_TYPE", AnimType.NORMAL);
  /** The animation tags used to select sets of animations for an occupant. */
  public static final Prop<Set<String>> PROP_ANIM_TAGS = new Prop<>("VehicleShape.ANIM_TAGS", AnimType.NORMAL.tags);
  /** The prop occavatar offset. */
  public static final Prop<UnitPoint3D> PROP_OCCAVATAR_OFFSET = new Prop<>("VehicleShape.OCCAVATAR_OFFSET",
      new UnitPoint3D(0, 0, 0, SI.METER));

  /** The prop model. */
  public static final Prop<IAvatar> PROP_MODEL = new Prop<>("VehicleShape.MODEL", null);

  /**
   * These defaults share the static arrays and polygons above. Mutating a returned value changes
   * every shape that still uses the default.
   */
  public static IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>(
      "VehicleShape.POINTS_DEFAULT_WHEELCHAIR",
      polygonWheelchair);

  public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>(
      "VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR",
      attachedAgentsPositionsWheelchair);

  public static IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>(
      "VehicleShape.POINTS_DEFAULT_BED_TWO_NURSES",
      polygonBed);

  /**
   * The key string is the same as the wheelchair attached-positions key, even though the default
   * value differs.
   */
  public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>(
      "VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR",
      attachedAgentsPositionsBed);

  /** The prop points. */
  public static IPropertySet.Prop<IPolygon> PROP_POINTS = new IPropertySet.Prop<>("VehicleShape.POINTS",
      polygonWheelchair);

  /**
   * The prop for the positions of agents attached to the {@link VehicleShape}.
   */
  public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = new IPropertySet.Prop<>(
      "VehicleShape.ATTACHED_AGENTS_POSITIONS",
      attachedAgentsPositionsWheelchair);

  /**
   * The vehicle's pivot point.
   */
  public static IPropertySet.Prop<Point3d> PROP_PIVOT = new IPropertySet.Prop<>("VehicleShape.PIVOT",
      new Point3d(0, 0, 0));

  /** Whether vehicle can move laterally, i.e. sideways or backwards. */
  public static IPropertySet.Prop<Boolean> PROP_ALLOW_LATERAL = new IPropertySet.Prop<>(
      "VehicleShape.ALLOW_LATERAL",
      false);

  /** The list of valid prop types. */
  public static final Set<Object> PROP_TYPES = new LinkedHashSet<>();
  static {
    PROP_TYPES.add(PROP_NAME);
    PROP_TYPES.add(PROP_HEIGHT);
    PROP_TYPES.add(PROP_POINTS);
    PROP_TYPES.add(PROP_ATTACHED_AGENTS_POSITIONS);
    PROP_TYPES.add(PROP_PIVOT);
    PROP_TYPES.add(PROP_ALLOW_LATERAL);
    PROP_TYPES.add(MerlinData.TAGS);
  }

  /**
   * Older data stored an AnimType. On load it is converted to the equivalent tag set and removed,
   * so only PROP_ANIM_TAGS is present afterwards.
   */
  private void readObject(java.io.ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // BACKWARDS COMPATIBILITY
    if (d_props.isDefined(PROP_ANIM_TYPE)) {
      AnimType type = (AnimType) d_props.get(PROP_ANIM_TYPE);
      d_props.set(PROP_ANIM_TAGS, type.tags); // Create equivalent tags from REMOVED animation type
      d_props.remove(PROP_ANIM_TYPE);
    }
  }

  private PropertySet d_props = new PropertySet();

  /**
   * Gets the name.
   * 
   * @return the name
   */
  @Override
  public String getName() {
    return getProperty(PROP_NAME);
  }

  /**
   * Sets the name.
   * 
   * @param name
   *          the new name
   */
  @Override
  public void setName(String name) {
    setProperty(PROP_NAME, name);
  }

  @Override
  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES;
  }

  /**
   * Sets the property.
   *
   * @param <T>
   *          the generic type
   * @param property
   *          the property
   * @param value
   *          the value
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object property, T value) {
    if (property instanceof Prop<?>) {
      @SuppressWarnings("rawtypes")
      Prop p = (Prop<?>) property;
      // Props with unknown keys are ignored rather than rejected.
      setProperty(p, value);
    }
  }

  /**
   * Sets the property.
   *
   * @param <T>
   *          the generic type
   * @param prop
   *          the prop
   * @param value
   *          the value
   */
  public <T> void setProperty(Prop<T> prop, T value) {
    d_props.set(prop, value);
    changedEvt(prop);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getProperty(Object property) {
    if (property instanceof Prop<?>) {
      @SuppressWarnings("rawtypes")
      Prop p = (Prop<?>) property;
      return getProperty(p);
    }
    return NOT_SUPPORTED;
  }

  @SuppressWarnings("unchecked")
  public <T> T getProperty(Prop<T> prop) {
    // The unchecked cast relies on set only ever storing values of the prop's own type.
    return (T) d_props.get(prop);
  }

  @Override
  public VehicleShape clone() {
    VehicleShape clone = (VehicleShape) super.clone();
    // Deep-copies the property set, so edits to the clone do not reach the original.
    clone.d_props = d_props.clone();
    return clone;
  }

  @Override
  public void restoreFrom(Object obj) {
    if (!(obj instanceof VehicleShape)) {
      return;
    }
    VehicleShape vs = (VehicleShape) obj;
    // Shares the other shape's property set instead of copying it. Callers are expected to pass a
    // snapshot, such as the one from getRestoreObj.
    this.d_props = vs.d_props;
    changedEvt();
  }

  // for restorable
  @Override
  public Object getRestoreObj() {
    return this.clone();
  }

  public enum ShapeType {
    POLYGON, CYLINDER
  };

  /**
   * Returns the occupiable {@link Point3d}s of the vehicle's body for the given
   * location and angle.
   *
   * @param loc
   *          the location
   * @param angle
   *          the facing angle of the vehicle in radians
   * @return the points of the body
   */
  public Point3d[] getBodyPoints(Point3d loc, double angle) {
    Point3d[] bodyShapePoints = PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
    return getPoints(loc, angle, bodyShapePoints);
  }

  /**
   * Gets the occupiable points on the vehicle's body for a give facing angle.
   * These points are relative to the center of the vehicle. For proper
   * translation, these points should be used with
   * {@link VehicleShape#getBodyPoints(Point3d, double)}.
   *
   * @param angle
   *          the facing angle of the vehicle in radians
   * @return the occupiable points on the vehicle's body
   */
  public Point3d[] getBodyPoints(double angle) {
    Point3d[] bodyShapePoints = getBodyPoints();
    return getPoints(angle, bodyShapePoints);
  }

  /**
   * Gets the occupiable points on the vehicle's body w/o any rotation or
   * translation applied.
   *
   * @return the occupiable points on the vehicle's body
   */
  public Point3d[] getBodyPoints() {
    return PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
  }

  public Point3d[] getAttachedPositions(Point3d loc, double angle) {
    Point3d[] attachedPositions = getProperty(PROP_ATTACHED_AGENTS_POSITIONS);
    return getPoints(loc, angle, attachedPositions);
  }

  public Point3d[] getAttachedPositions(double angle) {
    Point3d[] attachedPositions = getProperty(PROP_ATTACHED_AGENTS_POSITIONS);
    return getPoints(angle, attachedPositions);
  }

  /**
   * Rotates first, then translates, so the angle turns the shape about its own center before it is
   * moved to loc.
   */
  private static Point3d[] getPoints(Point3d loc, double angle, Point3d[] points) {
    Point3d[] pointsOnFace = getPoints(angle, points);

    for (int i = 0; i < pointsOnFace.length; i++)
      pointsOnFace[i].add(loc);

    return pointsOnFace;
  }

  /**
   * Always returns new Point3d copies, so callers may mutate the result without touching the
   * stored props. Rotation is in the xy plane about the origin.
   */
  private static Point3d[] getPoints(double angleRad, Point3d[] points) {
    Point3d origin = new Point3d(0, 0, 0);

    Point3d[] pointsOnFace = new Point3d[points.length];

    for (int i = 0; i < points.length; i++) {
      pointsOnFace[i] = new Point3d(points[i]);

      // rotate point about the origin
      Inter.rotateTuple2D(pointsOnFace[i], angleRad, origin);
    }
    return pointsOnFace;
  }

  /**
   * Returns the points on the outer boundary of both the vehicle's body and the
   * attached agents.
   * 
   * @see VehicleBody#calcOuterPoints(Point3d[], java.util.List)
   */
  public Point3d[] getOuterPoints(Point3d loc, double angle) {
    Point3d[] pointsOnFace = getBodyPoints(loc, angle);
    Point3d[] attachedAgentsPositions = getAttachedPositions(loc, angle);

    return VehicleBody.calcOuterPoints(pointsOnFace, Arrays.asList(attachedAgentsPositions));
  }

  /**
   * Gets the 3d points for the given flat points.
   *
   * @param points
   *          the flat points
   * @param height
   *          the height of the extrusion
   * @return the 3d points
   */
  public static Point3d[] get3dPoints(Point3d[] points, double height) {
    // The first half of the result is the base points themselves, not copies. The second half is
    // the same points raised by height, so index i and i + n form a vertical edge.
    Point3d[] ret = new Point3d[points.length * 2];
    for (int i = 0; i < points.length; i++) {
      ret[i] = (points[i]);
      ret[i + points.length] = new Point3d(points[i].x, points[i].y, points[i].z + height);
    }
    return ret;
  }

  private static Point3d[] generateRectangle(double length, double width) {
    int i = 0;
    Point3d[] points = new Point3d[4];
    // Counter-clockwise order seen from +z, starting at the rear-left corner.
    points[i++] = new Point3d(-length / 2, -width / 2, 0);
    points[i++] = new Point3d(length / 2, -width / 2, 0);
    points[i++] = new Point3d(length / 2, width / 2, 0);
    points[i++] = new Point3d(-length / 2, width / 2, 0);
    return points;
  }

  /**
   * Covers only the body points and name, matching surrogateEquals.
   */
  private int surrogateHashCode() {
    int hash = 7;
    for (Point3d p : getBodyPoints()) {
      hash = 31 * hash + theUtil.hashCode(p);
    }
    hash = 31 * hash + theUtil.hashCode(getProperty(PROP_NAME));
    return hash;
  }

  @Override
  public boolean surrogateEquals(Object comparable) {
    if (comparable == this) {
      return true;
    }
    if (!(comparable instanceof VehicleShape)) {
      return false;
    }

    VehicleShape comparableVehicleShape = (VehicleShape) comparable;

    Point3d[] comparablePoints = comparableVehicleShape.getBodyPoints();

    // Compares the other shape's name first. A null name on that shape throws.
    return comparableVehicleShape.getProperty(PROP_NAME).equals(this.getProperty(PROP_NAME))
        && Arrays.equals(comparablePoints, this.getBodyPoints());
  }

  // Dependent Interface Methods
  public Set<Tag> getTags() {
    return getProperty(MerlinData.TAGS);
  }

  public void setTags(Set<Tag> newTags) {
    setProperty(MerlinData.TAGS, newTags);
  }

  public void takeDepSnapshot(DepList deps) {
    deps.add(DLink.WEAK, getTags());
  }

  @Override
  public void replaceDependency(MerlinData md, Object old, Object replacement) {
    TagsUtil.replaceDependency(this, old, replacement);
  }
}
