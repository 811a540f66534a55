package merlin.actions.importgeom;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;

/** Import of trajectories: the agents of an animation file become an occupant source. */
class ImportTrajTest {

    @TempDir
    Path dir;

    /** What File > Import does once the file is chosen (this importer has no wizard card). */
    private static boolean importPfr(MerlinApp app, MerlinData md, File pfr) throws Exception {
        return onEdt(() -> {
            ImportTraj importer = new ImportTraj();
            ImportOptions options = new ImportOptions(md);
            // The defaults for the "pfr" extension are set before reset points the options at the
            // file.
            importer.initDefaultOptions(md, "pfr", options);
            options.reset(pfr);
            // The import goes into the open model, not into a new one.
            options.set(ImportOptions.NEW_MODEL, false);
            try {
                return Import.open(app, md, pfr.getPath(), importer, options);
            } finally {
                options.cleanup();
                importer.cleanup(options);
            }
        });
    }

    @Test
    void trajectoriesBecomeOneOccupantSource() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        // The columns are agent, frame, x, y, z. There are two agents with two frames each.
        Files.writeString(dir.resolve("walk.txt"), String.join("\n",
                "# agent frame x y z", "0 0 1 1 0", "0 8 2 1 0", "1 16 5 2 0", "1 24 6 2 0", ""));
        File pfr = dir.resolve("walk.pfr").toFile();
        // The pfr names the animation file written beside it.
        Files.writeString(pfr.toPath(), "AnimFile=walk.txt\nTrajScale=1\nTrajFramerate=16\n");
        int before = onEdt(() -> md.occSources.flatten(OccSourceObj.class).size());

        assertTrue(importPfr(app, md, pfr));
        List<OccSourceObj> sources = onEdt(() -> new ArrayList<>(md.occSources.flatten(OccSourceObj.class)));
        // All agents of the file together make a single source.
        assertEquals(before + 1, sources.size());
    }

    @Test
    void aPfrWithoutScaleWithZOverrideAndBlankLinesKeepsTheAgentsPlaces() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        Files.writeString(dir.resolve("walk.txt"), String.join("\n",
                "0 0 1 1 0", "", "0 8 2 1 0", "1 16 5 2 0", "1 24 6 2 0", "", ""));
        File pfr = dir.resolve("walk.pfr").toFile();
        Files.writeString(pfr.toPath(), "AnimFile=walk.txt\nTrajZOverride=3\nTrajFramerate=16\n");
        int before = onEdt(() -> md.occSources.flatten(OccSourceObj.class).size());

        assertTrue(importPfr(app, md, pfr));
        List<OccSourceObj> sources = onEdt(() -> new ArrayList<>(md.occSources.flatten(OccSourceObj.class)));
        assertEquals(before + 1, sources.size());
        // no TrajScale: scale 1; the override sets every height
        List<Point3d> spawns = onEdt(() -> sources.get(sources.size() - 1).get(OccSourceObj.PROP_SPAWN_LOCS));
        assertEquals(List.of(new Point3d(1, 1, 3), new Point3d(5, 2, 3)), spawns);
    }
}
