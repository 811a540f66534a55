package merlin.data.egress.elevators;

import static org.junit.jupiter.api.Assertions.assertTrue;

import common.data.ElevatorType;

import org.junit.jupiter.api.Test;

/** Comparing elevators. */
class ElevatorTest {

    @Test
    void twoElevatorsWithoutRoomsCompareEqual() {
        Elevator a = new Elevator("Elevator", ElevatorType.EVAC);
        Elevator b = new Elevator("Elevator", ElevatorType.EVAC);

        // Same name and type, and no rooms set on either.
        assertTrue(a.surrogateEquals(b));
    }
}
