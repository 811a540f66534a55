/*
 * Exports the model's camera views and camera tours as one JSON array. run asks for a save path
 * with a JSON filter, remembers the chosen directory and then writes the file. Each camera without
 * PROP_SECURITY becomes a "camera_view" object, and each tour becomes a "camera_script" object
 * listing its key frames. Both use one shared encoding of camera state. The static writeInputFile
 * overloads can be called without the dialog; the boolean one turns an IOException into an error
 * dialog.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javafx.stage.FileChooser;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.camera.ICameraObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.FileFilters;

public class WriteViews extends AMerlinOp {

    /**
     * The spec gives the title "Save Views File...", no accelerator ("-"), and the third field as
     * both short and long description.
     */
    public static final UIHook UI_HOOK = new UIHook(new WriteViews(),
            Intl.intl("Save Views File...,-,Update the 3D Results Views file"));

    @Override
    public void run(final MerlinApp app, final MerlinData md) {

        // The suggested file name comes from the model with the "_views.json" suffix, and the
        // dialog starts in the directory stored under OPEN_DIR_PREF.
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                md.getNewFilename("_views.json"),
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null,
                false,
                false,
                false,
                new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_JSON });

        File f = chooser.showSaveDialog();
        // A cancelled dialog returns null: nothing is written and the stored directory is left as
        // it was.
        if (f == null) {
            return;
        }

        // The directory is stored before writing, so it is kept even if the write then fails.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        writeInputFile(app, md, f.getAbsolutePath());
    }

    public static boolean writeInputFile(final MerlinApp app, final MerlinData md,
            final String fn) {

        try {
            // Returns true only if the whole file was written; on IOException the user sees the
            // path in the error and false is returned.
            writeInputFile(md, fn);
            return true;
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("File Error"),
                    String.format(Intl.intl("Could not write file: %s"), fn), e);
        }

        return false;
    }

    /**
     * Writes the camera views and camera tours as JSON to the given file.
     *
     * @throws IOException if the file cannot be written
     */
    @SuppressWarnings("unchecked")
    public static void writeInputFile(final MerlinData md, final String fn) throws IOException {

        // Written as UTF-8 in a single line; try-with-resources closes the writer even if building
        // the JSON throws.
        try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(fn)) {
            JSONArray objects = new JSONArray();
            for (ICameraObj obj : md.cameras.flatten(ICameraObj.class)) {
                // Camera objects that are neither a Camera nor a CameraTour are skipped, as are
                // cameras whose PROP_SECURITY is true.
                if (obj instanceof Camera && !((Camera) obj).get(Camera.PROP_SECURITY)) {
                    objects.add(toJSON((Camera) obj));
                } else if (obj instanceof CameraTour) {
                    objects.add(toJSON((CameraTour) obj));
                }
            }
            String text = objects.toJSONString();
            fWrite.println(text);
        } catch (IOException e) {
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public static JSONObject toJSON(Camera view) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_view");
        obj.put("name", view.getName());
        CameraRecord cr = view.getCameraState();
        JSONObject state = toJSON(cr);
        obj.put("state", state);
        return obj;
    }

    @SuppressWarnings("unchecked")
    public static JSONObject toJSON(CameraTour cscript) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_script");
        obj.put("name", cscript.getName());
        // Times are written as plain numbers in seconds.
        obj.put("tstart", cscript.get(CameraTour.TSTART).get(SI.SECOND));
        obj.put("loop", cscript.get(CameraTour.LOOP));
        obj.put("repeat", cscript.get(CameraTour.REPEAT));
        obj.put("crsalpha", cscript.get(CameraTour.CRSTYPE).alpha);

        JSONArray nodes = new JSONArray();
        for (CameraTourKeyFrame node : cscript.flatten(CameraTourKeyFrame.class)) {
            CameraRecord cr = node.get(CameraTourKeyFrame.CAMDATA);
            JSONObject jsnode = toJSON(cr);
            // Each node is the key frame's camera state object with its timing fields added, so a
            // node carries both the view and when to reach it and how long to wait.
            jsnode.put("treach", node.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
            jsnode.put("twait", node.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));
            nodes.add(jsnode);
        }
        obj.put("nodes", nodes);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJSON(CameraRecord cr) {
        JSONObject jsnode = new JSONObject();
        jsnode.put("loc", toArray(cr.loc));
        jsnode.put("ref", toArray(cr.ref));
        jsnode.put("up", toArray(cr.up));
        jsnode.put("zoom", cr.zoom);
        jsnode.put("zoomloc", toArray(cr.zoomLoc));
        jsnode.put("near", cr.near);
        jsnode.put("far", cr.far);
        // A perspective frustum writes its own fov; any other frustum writes 45 degrees converted
        // to radians, about 0.785.
        if (cr.frustum instanceof PerspectiveCamera.FrustumRecord) {
            PerspectiveCamera.FrustumRecord pfr = (PerspectiveCamera.FrustumRecord) cr.frustum;
            jsnode.put("fov", pfr.fov);
        } else {
            jsnode.put("fov", Math.toRadians(45.0));
        }

        return jsnode;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray toArray(Tuple3d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        arr.add(t.z);
        return arr;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray toArray(Tuple2d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        return arr;
    }

}
