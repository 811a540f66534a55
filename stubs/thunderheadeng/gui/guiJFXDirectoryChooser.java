// Small replacement of the vendor class thunderheadeng.gui.guiJFXDirectoryChooser, written from its callers.
package thunderheadeng.gui;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFileChooser;

/** Folder chooser (a Swing chooser of folders, owned by the active frame). */
public class guiJFXDirectoryChooser {

    private final String d_dir;
    private final String d_title;

    /** @param dir the folder shown at first (may be null); title: null for the default */
    public guiJFXDirectoryChooser(String dir, String title) {
        d_dir = dir;
        d_title = title;
    }

    /** The chosen folder, or null when cancelled. */
    public File showDirDialog() {
        if (GraphicsEnvironment.isHeadless())
            return null;
        JFileChooser fc = new JFileChooser(d_dir != null && new File(d_dir).isDirectory() ? new File(d_dir) : null);
        fc.setDialogTitle(d_title != null ? d_title : "Choose Folder");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        Application app = Application.getApp();
        if (fc.showOpenDialog(app == null ? null : app.getActiveFrame()) != JFileChooser.APPROVE_OPTION)
            return null;
        return fc.getSelectedFile();
    }
}
