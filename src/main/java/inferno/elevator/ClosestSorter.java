/*
 * ClosestSorter is a comparator that orders elevator levels for the elevator it was built with,
 * judged from that elevator's current level and the direction it last moved in. Each comparison
 * reads the current level and last travel direction from the elevator. Because of that, the result
 * can change between sorts as the car moves. Its priority-floor list is always empty.
 */
package inferno.elevator;

import java.util.Collections;
import java.util.List;

public class ClosestSorter implements 
        IElevatorSorter
{
    private static final long serialVersionUID = 1L;
    private final Elevator elevator;
    public final List<Integer> d_priorityFloors = Collections.EMPTY_LIST;

    public ClosestSorter(Elevator elevator)
    {
        this.elevator = elevator;
    }

    @Override
    public int compare(ElevatorLevel elevLvl1, ElevatorLevel elevLvl2)
    {
        Elevator.Direction lastDir = elevator.getLastMovingTravelDir();
        // A level whose direction from the current level is not a moving one sorts first. If the
        // two levels lie in different directions and the car last moved, the level in that
        // direction wins. Otherwise the level nearer by level ID wins. For example, with the car
        // at 5 and last moving UP, level 7 sorts before level 4 even though 4 is nearer.
        Elevator.Direction l1Dir =
                elevator.getDirection(elevator.getCurrentLevel().levelId, elevLvl1.levelId);
        assert l1Dir != Elevator.Direction.INDETERMINATE;
        Elevator.Direction l2Dir =
                elevator.getDirection(elevator.getCurrentLevel().levelId, elevLvl2.levelId);
        assert l2Dir != Elevator.Direction.INDETERMINATE;
        int l1Diff = elevator.getCurrentLevel().levelId - elevLvl1.levelId;
        int l2Diff = elevator.getCurrentLevel().levelId - elevLvl2.levelId;

        if (!l1Dir.moving)
            return -1;
        if (!l2Dir.moving)
            return 1;
        if ((l1Dir != l2Dir) && lastDir.moving)
        {
            if (l1Dir == lastDir) // l1 lies in the last travel direction
                return -1;
            if (l2Dir == lastDir) // prioritize l2
                return 1;
            return 0;
        }
        if (Math.abs(l1Diff) < Math.abs(l2Diff)) // l1 is closer -> return -1
            return -1;
        if (Math.abs(l1Diff) > Math.abs(l2Diff))
            return 1;
        return 0;

    }

    @Override
    public List<Integer> getPriorityFloors()
    {
        return d_priorityFloors;
    }

}
