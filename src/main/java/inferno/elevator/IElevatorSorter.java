/*
 * Comparator that orders elevator levels, reports its priority floor ids, and is Serializable.
 */
package inferno.elevator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public interface IElevatorSorter extends Comparator<ElevatorLevel>, Serializable {
  public List<Integer> getPriorityFloors();
}
