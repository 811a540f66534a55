package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.answerFileChooser;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitFor;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static merlin.actions.RunInfernoTest.button;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.image.BGImage;
import merlin.data.MerlinData;
import thunderheadeng.scene3d.gui.BGImageDlg;

/** Model > New Background Image places a chosen picture in the model; undo takes it out. */
class AddBGImageTest {

    @TempDir
    Path dir;

    @Test
    void chosenImageIsAddedAndUndone() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        File png = dir.resolve("plan.png").toFile();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);

        EventQueue.invokeLater(() -> AddBGImage.UI_HOOK.run(app.getMainFrame()));
        answerFileChooser(png);
        BGImageDlg dlg = waitForWindow(BGImageDlg.class);
        onEdt(() -> {
            button(dlg, "OK").doClick();
            return null;
        });
        waitFor("the image", () -> !md.sceneGeom.getDeepMembers(BGImage.class).isEmpty());
        List<BGImage> images = onEdt(() -> List.copyOf(md.sceneGeom.getDeepMembers(BGImage.class)));
        assertEquals(1, images.size());
        assertEquals(png.getName(), new File(images.get(0).getFilename()).getName());

        onEdt(() -> {
            Undo.UI_HOOK_UNDO.run(app.getMainFrame());
            return null;
        });
        assertTrue(onEdt(() -> md.sceneGeom.getDeepMembers(BGImage.class).isEmpty()), "undo removes the image");
    }
}
