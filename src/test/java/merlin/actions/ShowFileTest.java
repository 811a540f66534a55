package merlin.actions;

import static merlin.actions.RunInfernoTest.openSmallModel;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.data.MerlinData;

/**
 * Results > Show Summary File / Show Performance File: each looks for the simulator's output file
 * named after the open model, beside it, and says so when the simulation has not written it.
 */
class ShowFileTest {

    @TempDir
    Path dir;

    /** Runs the menu item and hands back the titles of the dialogs it shows. */
    private static List<String> run(UIHook hook) throws Exception {
        MerlinApp app = EditorTestSupport.app();
        return OccJobsModel.runAnswering(() -> UIHook.run(app.getMainFrame(), "test", hook.getMerOp(), 0));
    }

    @Test
    void findsTheOutputFileNamedAfterTheModel() throws Exception {
        MerlinData md = openSmallModel(dir);
        assertEquals(dir.resolve("small.pth").toString(), md.filename);
        // no output yet: both say so
        assertEquals(1, run(ShowFile.SHOW_SUMMARY_HOOK).size());
        assertEquals(1, run(ShowFile.SHOW_PERFORMANCE_HOOK).size());
        // the summary the simulator writes for small.pth is found (and handed to the desktop)
        Files.writeString(dir.resolve("small_summary.txt"), "summary");
        assertEquals(List.of(), run(ShowFile.SHOW_SUMMARY_HOOK));
        assertEquals(1, run(ShowFile.SHOW_PERFORMANCE_HOOK).size());
    }
}
