package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.button;
import static merlin.actions.RunInfernoTest.find;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.data.MerlinData;
import merlin.data.material.Material;

/** Model > Manage Material Database: New... adds a named material to the model and to the library. */
class ManageMaterialsTest {

    /**
     * JUnit makes a new empty folder for each test, and the copied library goes into it.
     */
    @TempDir
    Path dir;

    /** Answers the name prompt of New... with name. */
    private static Consumer<JDialog> name(String name) {
        return d -> {
            find(d, JTextField.class).setText(name);
            button(d, "OK").doClick();
        };
    }

    @Test
    void newMaterialsAreSavedInACopyOfTheLibraryAndASecondBrickIsRenamed() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        // the install folder's library, copied: the material files are written there
        Path lib = Path.of(app.getInstallDir(), "lib"), copy = dir.resolve("lib");
        // Files.walk lists a folder before its contents, so each directory exists before any file
        // is copied into it.
        try (Stream<Path> files = Files.walk(lib)) {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, copy.resolve(lib.relativize(f).toString()));
        }
        // The library is pointed at the copy on the event thread, so the new material files are
        // written into the temporary folder and not the install folder.
        onEdt(() -> {
            md.materials.setDBDir(copy.toFile());
            return null;
        });
        // The answers are used in the order the dialogs open: the manager dialog clicks New three
        // times and then Close, and each name prompt takes the next name.
        List<String> dialogs = OccJobsModel.runAnswering(() -> ManageMaterials.UI_HOOK.run(app.getMainFrame()), d -> {
            for (int i = 0; i < 3; i++)
                button(d, "New...").doClick();
            button(d, "Close").doClick();
        }, name("Brick"), name("Glass"), name("Brick"));
        assertEquals(4, dialogs.size(), "the dialog and its three name prompts, no error: " + dialogs);
        List<String> names = onEdt(() -> md.materials.flatten(Material.class).stream().map(Material::getName).toList());
        // The repeated name gets the suffix _1 instead of replacing the first Brick.
        assertTrue(names.containsAll(List.of("Brick", "Glass", "Brick_1")), names.toString());
        // The material file is named after the renamed material.
        assertTrue(Files.isRegularFile(copy.resolve("textures/Brick_1.xml")));
    }
}
