package merlin.actions.importgeom;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.ImportedGeom;
import thunderheadeng.geometry.AABox;

/** Import a fire-model (.fds) file through File > Import: its obstructions become boxes. */
class ImportFdsTest {

    @TempDir
    Path dir;

    @Test
    void twoObstLinesImportAsTwoBoxes() throws Exception {
        // The second line writes integers with spaces and an extra SURF_ID, and both forms must
        // import.
        Path fds = Files.writeString(dir.resolve("two_obst.fds"), String.join("\n",
                "&HEAD CHID='two_obst' /",
                "&OBST XB=0.0,1.0,0.0,2.0,0.0,3.0, ID='Table' /",
                "&OBST XB=4,5, 0,1, 0,0.5 SURF_ID='INERT', ID='Desk' /",
                "&TAIL /", ""));
        // The map is keyed by ID, so the order in which objects come back does not matter.
        Map<String, String> boxes = new TreeMap<>();
        // A .fds file goes through the same File > Import steps as the OBJ.
        for (ImportedGeom g : ImportObjTest.importObj(fds.toFile())) {
            AABox b = onEdt(() -> g.getGeom().getBoundingBox(new AABox()));
            boxes.put(g.getName(), b.getMin() + " " + b.getMax());
        }
        // XB lists x0,x1,y0,y1,z0,z1, so Desk spans (4,0,0) to (5,1,0.5).
        assertEquals(Map.of("Table", "(0.0, 0.0, 0.0) (1.0, 2.0, 3.0)", "Desk", "(4.0, 0.0, 0.0) (5.0, 1.0, 0.5)"), boxes);
    }
}
