package inferno.sim;

import common.geom.Intersect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class VehicleBody implements Serializable {
  
  private static final long serialVersionUID = 1L;

  /**
   * The amount (m) to extend polygon points outward when attaching agents
   */
  private static final double PROTECT_ATTACHED_AGENTS_MARGIN = .2;
  
  public final String name;
  
  /** Animation tags controlling avatar shown in occSelector */
  public final Set<String> occAnimTags;
  
  /** Offset added to the center of the shape (be in addtion to origin) before drawing the avatar */
  public final Point3d occAvatarOffset;
  
  public final String avatar;
  
  public final Point3d origin;
  
  /** outer points *must* be combination of points of inner points + attachments points */
  public final Point3d[] outerPoints;
  public final Point3d[] innerPoints;
  
  public final List<Point3d> staticAttachedAgentsPositions;
  
  public final double radiusAttached;
  public final double radiusUnattached;
  
  /** length along x axis (m) */
  public final double length;
  
  
  /** depth along z axis (m) */
  public final double width;

  /** length along x axis (m) */
  public final double outerLength;
  
  
  /** depth along z axis (m) */
  public final double outerWidth;
  
  /**
   * distance from origin point to front of inner shape along the +x axis
   */
  public final double distToFrontInner;

  /**
   * distance from origin point to front of static outer shape along the
   * +x axis.
   */
  public final double distToFrontOuter;
  
  /**  distance from origin point to furthest point of static inner shape */
  public final double enclosingRadius;
  
  /**  distance from origin point to furthest point of static outer shape */
  public final double enclosingOuterRadius;
  
  /** height of vehicle where occ can stand */
  public final double height;
  
  /**
   * The index of which point of innerPoints that is the largest distance away from origin<br>
   * -1 if <tt>innerPoints</tt> count is zero
   */
  public final int maxDistPoint;
  
  public final double area;
  
  /** Does vehicle allow for side-to-side movement/intersections */
  public final boolean allowLateral;
  
  /**
   * @param name cannot be null
   * @param origin point in model
   * @param innerPoints of polygon, clockwise with respect to origin, top-down view (right-handed
   *        coordinates)
   * @param height of vehicle where occ can stand (away from doors)
   * @param allowLateral if true, vehicle can move side to side in additon to front and back
   * @param staticAttachedAgentsPositions the positions of supplementary occupants that
   *        require a vehicle but do not directly affect its movements; cannot be null
   */
  public VehicleBody(String name, Point3d origin, Point3d[] innerPoints, double height, boolean allowLateral,
      List<Point3d> staticAttachedAgentsPositions, Set<String> occAnimTags, Point3d occAvatarOffset,
      String avatar) {
    // Every radius and front distance below is measured from the body-frame zero, not from the
    // model-space origin field.
    Point3d pivot = GeomConstants.PNT3D_ORIGIN;
    
    this.name = name;
    this.occAnimTags = occAnimTags;
    this.avatar = avatar;
    this.allowLateral = allowLateral;
    Point3d removeNegZero = new Point3d(0, 0, 0);
    // Point3d.equals treats -0.0 and 0.0 as equal, so an origin that is all zeros, negative or
    // not, is replaced by a fresh point with positive zeros.
    this.origin = origin.equals(removeNegZero) ? removeNegZero : origin;
    this.occAvatarOffset = occAvatarOffset;
    this.staticAttachedAgentsPositions = staticAttachedAgentsPositions;
    
    this.height = height;
    this.innerPoints = innerPoints;
    
    radiusUnattached = computeRadius(pivot, this.innerPoints);

    Pair<Double, Integer> radius = calcEnclosingRadius(pivot, innerPoints);
    enclosingRadius = radius.v1;
    maxDistPoint = radius.v2;
    // Outer points depend only on inner points and attached positions, so they must be computed
    // before the attached radius, outer bounds and outer front distance.
    this.outerPoints = calcOuterPoints(this.innerPoints, this.staticAttachedAgentsPositions);
    
    radiusAttached = computeRadius(pivot, outerPoints);
    enclosingOuterRadius = calcEnclosingRadius(pivot, outerPoints).v1;

    AABox innerBounds = calcBounds(this.innerPoints);
    length = innerBounds.getWidth();
    width = innerBounds.getDepth();

    AABox outerBounds = calcBounds(this.outerPoints);
    outerLength = outerBounds.getWidth();
    outerWidth = outerBounds.getDepth();

    // Adding the pivot to a copy of the bounds keeps the front distance at 0 or more even when the
    // whole shape lies behind the pivot, for example a maximum x of -1 gives 0.
    AABox innerBoundsPivot = new AABox(innerBounds);
    innerBoundsPivot.add(pivot);
    distToFrontInner = innerBoundsPivot.getMaxX();

    AABox outerBoundsPivot = new AABox(outerBounds);
    outerBoundsPivot.add(pivot);
    distToFrontOuter = outerBoundsPivot.getMaxX();
    
    // Area comes from the inner polygon only; attached agents never enlarge it.
    area = Util3D.simplePolygonArea(Arrays.asList(innerPoints));
  }
  
  private static AABox calcBounds(Point3d[] points) {
    AABox innerBounds = new AABox(points);
    return innerBounds;
  }

  /**
   * Compute the largest distance of the points from the pivot along the y axis
   * @param pivot (m)
   * @param points polygon of vehicle (meters)
   */
  public static double computeRadius(Point3d pivot, Point3d[] points) {
    double radius = 0;
    for (int i = 0; i < points.length; i++) {
      Point3d p = points[i];
      double dist = Math.abs(p.y - pivot.y);
      if (dist > radius) {
        radius = dist;
      }
    }
    return radius;
  }

  /**
   * The number of agent assists required to move the vehicle.
   */
  public int getRequiredAttachedAgentsCount() {
    // With no attached positions this returns 0, and the outer points reduce to the hull of the
    // inner points.
    return staticAttachedAgentsPositions.size();
  }

  /**
   * @param isAttached do we want attached radius or unattached radius
   */
  public double getRadius(boolean isAttached) {
    if (isAttached) {
      return radiusAttached;
    }
    
    return radiusUnattached;
  }
  public Point3d[] getStaticOuterPoints() {
    return outerPoints;
  }

  public Point3d[] getStaticInnerPoints() {
    return innerPoints;
  }
  
  public List<Point3d> getStaticAttachedAgentsPositions() {
    return staticAttachedAgentsPositions;
  }

  /**
   * Calculates the average of a set of 3D points
   * @param points set of input 3D points
   * @return average point
   */
  public static Point3d getCenter(Point3d[] points){
    Point3d center = new Point3d(0,0,0);
    for (Point3d p : points){
      center.add(p);
    }
    center.scale(1.0 / points.length);
    return center;
  }

  /**
   * Convex hull of the inner points together with the attached agent positions,
   * each attached position pushed outward from the center by the margin.
   * @param innerPoints count cannot be zero
   */
  public static Point3d[] calcOuterPoints(Point3d[] innerPoints, List<Point3d> staticAttachedAgentsPositions) {
    assert
      innerPoints != null
      && staticAttachedAgentsPositions != null
    ;

    
    Point3d bodyFrameOrigin = getCenter(innerPoints);
    
    Point3d[] allPoints = new Point3d[innerPoints.length + staticAttachedAgentsPositions.size()];
    
    // Inner points fill the first slots unchanged. Attached positions fill the rest, each moved
    // 0.2 m away from the center, so a position 1 m out ends up 1.2 m out.
    for (int i = 0; i < allPoints.length; i++) {
      if (i < innerPoints.length) {
        allPoints[i] = innerPoints[i];
      } else {
        Point3d p = staticAttachedAgentsPositions.get(i - innerPoints.length);
        Vector3d extend = new Vector3d(p);
        extend.sub(bodyFrameOrigin);
        
        extend.normalize();
        extend.scale(PROTECT_ATTACHED_AGENTS_MARGIN);

        Point3d newP = new Point3d(p);
        newP.add(extend);
        
        allPoints[i] = newP;
      }
    }
    
    // The result is the hull of all these points, so inner points that fall inside it are dropped.
    // Callers must not assume outer points keep the inner order or count.
    return Intersect.findConvexHull(allPoints);
  }

  
  /**
   * @param pivot of polygon
   * @param points polygon shape
   * @return Pair of double for distance to furthest point, int for
   *         index to that point in <tt>points</tt>, or -1 if none is farther than 0
   */
  public static Pair<Double, Integer> calcEnclosingRadius(Point3d pivot, Point3d[] points) {
    double radius = 0;
    int ix = -1;
    
    // Only a strictly larger distance replaces the best, so ties keep the first index. If every
    // point lies on the pivot, the result is 0 and -1.
    for (int m = 0; m < points.length; m++) {
      double dist = pivot.distance(points[m]);
      if (dist > radius) {
        radius = dist;
        ix = m;
      }
    }
    
    return new Pair<>(radius, ix);
  }
}
