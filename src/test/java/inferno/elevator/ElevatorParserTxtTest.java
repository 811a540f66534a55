package inferno.elevator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.data.ElevatorType;
import inferno.data2.ANode;
import inferno.sim.Param;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** inferno.elevator.ElevatorParserTxt on the elevator lines of a text model. */
class ElevatorParserTxtTest {

    /** A hand-written line: no "type" key (EVAC by default) and a whole-number call distance. */
    @Test
    void aJsonLineWithoutTypeAndWithAWholeCallDistanceIsRead(@TempDir Path dir) throws Exception {
        // The discharge line's numbers are passed as they stand; the table of other data is empty.
        ElevatorModel model = new ElevatorModel();
        List<ANode> nodes = List.of(new ANode("Elevator00", "Elevator00"));
        ElevatorParserTxt.parseElevatorDischarge(new Param("model", dir.toString()), model, nodes, Map.of(),
                "0 1.0 2.0 1.0 1.88",
                "{\"name\":\"Elevator00\",\"double_deck\":false,\"call_distance\":5,\"initial_floor\":0}");

        Elevator elevator = model.getElevators().get(0);
        assertEquals(ElevatorType.EVAC, elevator.getType());
        // The whole number 5 in the JSON is read as the double 5.0.
        assertEquals(5.0, elevator.getCallDistance());
    }
}
