package inferno.sim.path;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The last point of a path through the 1 m exit door (x = 4, y 1.5 to 2.5) of the one-room test model. */
class ExitSeekTest {

    @Test
    void aPointNearTheDoorJambMovesIntoThePassablePart(@TempDir Path dir) throws Exception {
        Path model = dir.resolve("one_room.txt");
        try (InputStream in = ExitSeekTest.class.getResourceAsStream("/inferno/sim/one_room.txt")) {
            Files.copy(in, model);
        }
        SimpleParser sp = new SimpleParser(Files.newInputStream(model), dir.toFile(), "one_room.txt");
        sp.run();
        KB kb = sp.getKB();
        Mesh mesh = kb.getMesh();
        mesh.shrinkInternalEdgesFromBoundary(List.of(0.25));
        ANode door = kb.getNodes().stream().filter(ANode::isExitDoor).findFirst().get();
        WingedEdge edge = door.getDoorEdges().get(0);

        TriPoint lastPt = new TriPoint(edge.t1 != null ? edge.t1 : edge.t2, new Point3d(4, 1.55, 0), edge);
        Point3d p = new ExitSeek(mesh, door, lastPt, 0.25, e -> true).getSeekPt().p;

        assertEquals(4, p.x, 1e-9);
        assertEquals(1.75, p.y, 1e-9);
    }
}
