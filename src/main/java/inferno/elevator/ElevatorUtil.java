/*
 * Static helpers for elevator levels. One closes each door of a level's pickup node behind a
 * capacity-based estimate, others measure offsets between two nodes' bounding-box minimum corners,
 * and one builds the default door time estimate for a level.
 */
package inferno.elevator;

import inferno.data2.ANode;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;

public class ElevatorUtil {
  /**
   * Replaces each door's state with a VariableOccSize estimate, so whether the door counts as open
   * is decided per agent from how full the pickup node is relative to nominalLoad.
   */
  public static void processLevelForPickup(ElevatorLevel elevatorLevel, int nominalLoad) {
    for (ANode door : elevatorLevel.pickupNode.getDoors()) {

      ITimeEstimate.VariableOccSize nextOpenEst = new ITimeEstimate.VariableOccSize(elevatorLevel.pickupNode, nominalLoad, door.doorQueue);
      door.setClosed(nextOpenEst);
    }
  }

  public static Vector3d getTeleportVector(ANode a, ANode b) {
    AABox aBounds = a.getGeometryBounds();
    AABox bBounds = b.getGeometryBounds();
    return Util3D.vector(aBounds.getMin(), bBounds.getMin());
  }

  public static double getSignedTeleportDist(ANode a, ANode b) {
    Point3d aMin = a.getGeometryBounds().getMin();
    Point3d bMin = b.getGeometryBounds().getMin();
    // The straight-line corner distance takes the sign of the height change, negative when b lies
    // lower. Equal heights give 0 even for corners apart horizontally: 3 m apart at the same z
    // yields 0.
    return aMin.distance(bMin) * Math.signum(bMin.z - aMin.z);
  }

  public static double getAbsTeleportDist(ANode a, ANode b) {
    Point3d aMin = a.getGeometryBounds().getMin();
    Point3d bMin = b.getGeometryBounds().getMin();
    return aMin.distance(bMin);
  }

  public static ITimeEstimate getDefaultTimeEstimate(ElevatorLevel elevLvl) {
    return new ElevatorDoorTimeEstimate(elevLvl);
  }

}
