package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.actions.RunInfernoTest.answerFileChooser;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import merlin.MerlinApp;

/** Write the simulator input of the open model from the File menu, and read it back as the simulator does. */
class WriteMeshTest {

    @TempDir
    Path dir;

    @Test
    void writtenInputParsesBackWithTheModelsOccupants() throws Exception {
        MerlinApp app = app();
        openSmallModel(dir);
        File out = dir.resolve("out").toFile();
        assertTrue(out.mkdir());
        File txt = new File(out, "written.txt");
        // The hook runs later on the event thread because it opens a modal file chooser, which
        // this thread then answers.
        EventQueue.invokeLater(() -> WriteMesh.UI_HOOK.run(app.getMainFrame()));
        answerFileChooser(txt);
        // The run is done once the views file sits beside the input and the input is not empty.
        waitFor("the views file", () -> new File(out, "written_views.json").isFile() && txt.length() > 0);
        Thread.sleep(500);

        SimpleParser sp = new SimpleParser(Files.newInputStream(txt.toPath()), out, txt.getName());
        sp.run();
        KB kb = sp.getKB();
        // The small model holds three occupants, so the parsed input must hold three agents.
        assertEquals(3, kb.getAgents().size());
        assertTrue(Files.readString(txt.toPath()).contains("occ"), "occupants in the input");
    }
}
