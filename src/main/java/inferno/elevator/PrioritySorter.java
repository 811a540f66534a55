/*
 * Orders elevator levels by a fixed list of priority floor ids. Listed levels come first in list
 * order, then the rest from highest to lowest minimum z of their pickup node. A transient map from
 * floor id to list position speeds each comparison.
 */
package inferno.elevator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PrioritySorter implements IElevatorSorter {
  private static final long serialVersionUID = 1L;
  public final List<Integer> d_priorityFloors;
  private transient Map<Integer, Integer> d_levelIxes;

  public PrioritySorter(List<Integer> priorityFloors) {
    d_priorityFloors = priorityFloors;
    d_levelIxes = getIxes();
  }

  /**
   * Rebuilds the transient index map, which deserialization leaves null and compare needs.
   */
  private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
    is.defaultReadObject();

    // Reinit our level ixes for quick lookup
    d_levelIxes = getIxes();
  }

  /**
   * If a floor id appears twice, its later position wins, because put overwrites the earlier
   * entry.
   */
  private Map<Integer, Integer> getIxes() {
    Map<Integer, Integer> ixes = new HashMap<>();
    for (int m = 0; m < d_priorityFloors.size(); m++)
      ixes.put(d_priorityFloors.get(m), m);
    return ixes;
  }

  @Override
  public int compare(ElevatorLevel elevLvl1, ElevatorLevel elevLvl2) {
    // -1 marks a level id that is absent from the priority list.
    int priorityIndex1 = d_levelIxes.getOrDefault(elevLvl1.levelId, -1);
    int priorityIndex2 = d_levelIxes.getOrDefault(elevLvl2.levelId, -1);
    if (priorityIndex1 != -1 && priorityIndex2 != -1)
      return priorityIndex1 - priorityIndex2;

    // Non-prioritized levels come after prioritized ones
    if (priorityIndex1 != -1 && priorityIndex2 == -1)
      return -1;

    if (priorityIndex1 == -1 && priorityIndex2 != -1)
      return 1;

    // Otherwise the level with the higher min z comes first
    double z1 = elevLvl1.pickupNode.getGeometryBounds().getMinZ(), z2 = elevLvl2.pickupNode.getGeometryBounds().getMinZ();
    return -Double.compare(z1, z2);
  }

  @Override
  public List<Integer> getPriorityFloors() {
    return d_priorityFloors;
  }
}
