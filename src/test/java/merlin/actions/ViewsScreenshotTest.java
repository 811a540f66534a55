package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.answerFileChooser;
import static merlin.actions.RunInfernoTest.button;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitFor;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.gui.SnapshotDialog;
import thunderheadeng.gui.guiIntField;

/** Model > New View keeps the current camera as a view; File > Screenshot writes an image. */
class ViewsScreenshotTest {

    @TempDir
    Path dir;

    @Test
    void newViewIsAddedWrittenToViewsFileAndUndone() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        int before = onEdt(() -> md.cameras.flatten(Camera.class).size());
        onEdt(() -> {
            NewViewFromCamera.MENU_HOOK.run(app.getMainFrame());
            return null;
        });
        List<Camera> cams = onEdt(() -> new ArrayList<>(md.cameras.flatten(Camera.class)));
        assertEquals(before + 1, cams.size());
        Camera view = cams.get(cams.size() - 1);

        File views = dir.resolve("model_views.json").toFile();
        onEdt(() -> {
            WriteViews.writeInputFile(md, views.getPath());
            return null;
        });
        JSONArray written = (JSONArray) new JSONParser().parse(Files.readString(views.toPath()));
        assertTrue(written.stream().anyMatch(o -> view.getName().equals(((JSONObject) o).get("name"))
                && ((JSONObject) o).get("state") != null), written.toJSONString());

        onEdt(() -> {
            Undo.UI_HOOK_UNDO.run(app.getMainFrame());
            return null;
        });
        assertEquals(before, (int) onEdt(() -> md.cameras.flatten(Camera.class).size()));
    }

    private static List<Component> all(Container c, List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container)
                all((Container) k, out);
        }
        return out;
    }

    @Test
    void screenshotWritesImageOfChosenSize() throws Exception {
        MerlinApp app = app();
        File shot = dir.resolve("shot.png").toFile();
        EventQueue.invokeLater(() -> Screenshot.UI_HOOK.run(app.getMainFrame()));
        SnapshotDialog dlg = waitForWindow(SnapshotDialog.class);
        EventQueue.invokeLater(() -> button(dlg, "Browse...").doClick());
        answerFileChooser(shot);
        onEdt(() -> {
            List<Component> fields = all(dlg, new ArrayList<>());
            fields.removeIf(k -> !(k instanceof guiIntField));
            ((guiIntField) fields.get(0)).setValue(320);
            ((guiIntField) fields.get(1)).setValue(200);
            return null;
        });
        EventQueue.invokeLater(() -> button(dlg, "OK").doClick());
        waitFor("the screenshot", () -> shot.isFile() && !dlg.isShowing());
        BufferedImage img = ImageIO.read(shot);
        assertEquals(320, img.getWidth());
        assertEquals(200, img.getHeight());
    }
}
