// Small replacement of the vendor class thunderheadeng.io.KeyboardAcceleratorIO, written from its callers.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.KeyStroke;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and writes the user's keyboard shortcuts as a JSON object: action key to key stroke (in
 * the form of KeyStroke.toString, e.g. "ctrl pressed S"; an empty string for none).
 */
public class KeyboardAcceleratorIO {

    /** What the program tells about its actions. */
    public interface IKeyboardAcceleratorHelper {
        String getDefaultFileLocation();

        void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues);

        Collection<String> getSortedActionList();

        KeyStroke getKeyStrokeForActionKey(String key);
    }

    /** Loads the shortcuts file, if there is one, and hands its key strokes to the program. */
    public static void load(IKeyboardAcceleratorHelper helper) throws IOException {
        load(helper, new File(helper.getDefaultFileLocation()));
    }

    public static void load(IKeyboardAcceleratorHelper helper, File file) throws IOException {
        if (!file.isFile())
            return;
        JSONObject jobj;
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            jobj = (JSONObject) new JSONParser().parse(r);
        } catch (ParseException | ClassCastException e) {
            throw new IOException("Invalid shortcuts file: " + file, e);
        }
        Map<String, KeyStroke> strokes = new LinkedHashMap<>();
        for (Object k : jobj.keySet()) {
            String s = String.valueOf(jobj.get(k));
            strokes.put(k.toString(), s.isEmpty() ? null : KeyStroke.getKeyStroke(s));
        }
        helper.updateActionMap(strokes);
    }

    /** Writes the current key stroke of every action to the shortcuts file. */
    public static void save(IKeyboardAcceleratorHelper helper) throws IOException {
        save(helper, new File(helper.getDefaultFileLocation()));
    }

    @SuppressWarnings("unchecked")
    public static void save(IKeyboardAcceleratorHelper helper, File file) throws IOException {
        JSONObject jobj = new JSONObject();
        for (String key : helper.getSortedActionList()) {
            KeyStroke ks = helper.getKeyStrokeForActionKey(key);
            jobj.put(key, ks == null ? "" : ks.toString());
        }
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            jobj.writeJSONString(w);
        }
    }
}
