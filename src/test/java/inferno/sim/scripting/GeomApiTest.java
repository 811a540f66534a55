package inferno.sim.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeomApiTest {

    /** A script's door direction "-1 0" is the direction "-x", not "+x". */
    @Test
    void negativeTwoValueDirectionKeepsItsSign(@TempDir Path dir) throws Exception {
        String name = "three_rooms.txt";
        Path model = dir.resolve(name);
        try (InputStream in = GeomApiTest.class.getResourceAsStream("/inferno/sim/" + name)) {
            Files.copy(in, model);
        }
        SimpleParser sp = new SimpleParser(Files.newInputStream(model), dir.toFile(), name);
        sp.run();
        KB kb = sp.getKB();
        GeomApi.ApiV1 api = new GeomApi(kb).v1;
        ANode door = (ANode) api.find("Door01");

        api.setDoorDir(door, "+x");
        DoorDir plusX = door.getSetDoorDir();
        api.setDoorDir(door, "-x");
        DoorDir minusX = door.getSetDoorDir();
        assertNotEquals(plusX, minusX);

        api.setDoorDir(door, "-1 0");
        assertEquals(minusX, door.getSetDoorDir());
        api.setDoorDir(door, "1 0");
        assertEquals(plusX, door.getSetDoorDir());
    }
}
