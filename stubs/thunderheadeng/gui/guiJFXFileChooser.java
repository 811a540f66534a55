// Small replacement of the vendor class thunderheadeng.gui.guiJFXFileChooser, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser;

/**
 * File chooser taking JavaFX extension filters (shown here with a Swing chooser, owned by the
 * active frame). Options: a filter of all the supported files first, an "All Files" filter, and
 * adding the chosen filter's extension to a saved file name that has none.
 */
public class guiJFXFileChooser {

    private final String d_fileName;
    private final String d_dir;
    private final String d_title;
    private final boolean d_allSupported;
    private final boolean d_allFiles;
    private final boolean d_addExt;
    private final List<FileChooser.ExtensionFilter> d_filters;

    /**
     * @param fileName the name shown at first (may be null)
     * @param dir the folder shown at first (may be null)
     * @param title the window's title (null: Open / Save)
     * @param allSupported add a filter of all the supported files, first
     * @param allFiles add an "All Files" filter
     * @param addExtension give a saved file without extension the chosen filter's one
     */
    public guiJFXFileChooser(String fileName, String dir, String title, boolean allSupported, boolean allFiles,
            boolean addExtension, FileChooser.ExtensionFilter... filters) {
        this(fileName, dir, title, allSupported, allFiles, addExtension, Arrays.asList(filters));
    }

    public guiJFXFileChooser(String fileName, String dir, String title, boolean allSupported, boolean allFiles,
            boolean addExtension, List<FileChooser.ExtensionFilter> filters) {
        d_fileName = fileName;
        d_dir = dir;
        d_title = title;
        d_allSupported = allSupported;
        d_allFiles = allFiles;
        d_addExt = addExtension;
        d_filters = new ArrayList<>(filters);
    }

    /** The chosen file, or null when cancelled. */
    public File showOpenDialog() {
        JFileChooser fc = newChooser(d_title != null ? d_title : "Open", false);
        if (fc == null || fc.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION)
            return null;
        return fc.getSelectedFile();
    }

    /** The chosen files, or null when cancelled. */
    public List<File> showOpenMultipleDialog() {
        JFileChooser fc = newChooser(d_title != null ? d_title : "Open", true);
        if (fc == null || fc.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION)
            return null;
        return Arrays.asList(fc.getSelectedFiles());
    }

    /** The file to save to (confirmed when it exists already), or null when cancelled. */
    public File showSaveDialog() {
        JFileChooser fc = newChooser(d_title != null ? d_title : "Save", false);
        if (fc == null)
            return null;
        while (true) {
            if (fc.showSaveDialog(parent()) != JFileChooser.APPROVE_OPTION)
                return null;
            File f = fc.getSelectedFile();
            if (d_addExt && !f.getName().contains(".") && fc.getFileFilter() instanceof FxFilter) {
                List<String> exts = ((FxFilter) fc.getFileFilter()).d_exts;
                if (!exts.isEmpty() && !exts.get(0).equals("*"))
                    f = new File(f.getPath() + "." + exts.get(0));
            }
            if (!f.exists() || JOptionPane.showConfirmDialog(parent(), f.getName() + " exists already. Replace it?",
                    "Confirm Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                return f;
        }
    }

    private static Component parent() {
        Application app = Application.getApp();
        return app == null ? null : app.getActiveFrame();
    }

    private JFileChooser newChooser(String title, boolean multiple) {
        if (GraphicsEnvironment.isHeadless())
            return null;
        JFileChooser fc = new JFileChooser(d_dir != null && new File(d_dir).isDirectory() ? new File(d_dir) : null);
        fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(multiple);
        fc.setAcceptAllFileFilterUsed(false);
        List<FxFilter> filters = new ArrayList<>();
        for (FileChooser.ExtensionFilter f : d_filters)
            if (f != null)
                filters.add(new FxFilter(f.getDescription(), f.getExtensions()));
        if (d_allSupported && filters.size() > 1) {
            Set<String> all = new LinkedHashSet<>();
            for (FxFilter f : filters)
                for (String e : f.d_exts)
                    all.add("*." + e);
            filters.add(0, new FxFilter("All Supported Files", new ArrayList<>(all)));
        }
        for (FxFilter f : filters)
            fc.addChoosableFileFilter(f);
        if (d_allFiles || filters.isEmpty())
            fc.addChoosableFileFilter(fc.getAcceptAllFileFilter());
        if (!filters.isEmpty())
            fc.setFileFilter(filters.get(0));
        if (d_fileName != null && !d_fileName.isEmpty())
            fc.setSelectedFile(new File(fc.getCurrentDirectory(), d_fileName));
        return fc;
    }

    /** A Swing filter of a JavaFX extension filter ("*.pth" patterns). */
    private static final class FxFilter extends FileFilter {
        private final String d_desc;
        private final List<String> d_exts = new ArrayList<>();

        FxFilter(String desc, List<String> patterns) {
            for (String p : patterns) {
                String e = p.trim();
                if (e.startsWith("*."))
                    e = e.substring(2);
                else if (e.startsWith("."))
                    e = e.substring(1);
                d_exts.add(e.toLowerCase(Locale.ROOT));
            }
            d_desc = desc;
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory())
                return true;
            String n = f.getName().toLowerCase(Locale.ROOT);
            for (String e : d_exts)
                if (e.equals("*") || n.endsWith("." + e))
                    return true;
            return false;
        }

        @Override
        public String getDescription() {
            return d_desc;
        }
    }
}
