// Small replacement of the vendor class thunderheadeng.gui.ModelBackup, written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**
 * Autosave and backup of a model file. While the model is modified and autosave is on, the
 * handler writes it to "name_autosave.ext" every autosave period. On open, the file may be
 * copied to "name_backup.ext". Both go beside the model, or to a custom folder.
 */
public class ModelBackup {
    private static final Logger LOGGER = Logger.getLogger(ModelBackup.class.getName());

    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

    private static final String AUTOSAVE = "_autosave";
    private static final String BACKUP = "_backup";

    /** Writes the model to a file. */
    public interface IHandler {
        void save(File file) throws Exception;
    }

    private final String d_appName;
    private final String d_ext;
    private final IHandler d_handler;
    private UnitDouble d_period = DEF_AUTOSAVE_PERIOD;
    private String d_filename;
    private boolean d_autosave = false;
    private boolean d_backup = false;
    private boolean d_useCustomDir = false;
    private String d_customDir;
    private boolean d_modified = false;
    private Timer d_timer;
    private String d_lastAutosave;

    /**
     * @param appName the program's name (its app-data folder holds the autosave of an unnamed model)
     * @param ext the extension of the model files, without the dot
     */
    public ModelBackup(String appName, String ext, IHandler handler) {
        d_appName = appName;
        d_ext = ext;
        d_handler = handler;
    }

    public synchronized void setAutosavePeriod(UnitDouble period) {
        d_period = period;
        reschedule();
    }

    public synchronized void setFilename(String filename) {
        d_filename = filename;
    }

    public synchronized void setAutosaveEnabled(boolean enabled) {
        d_autosave = enabled;
        reschedule();
    }

    public synchronized void setBackupEnabled(boolean enabled) {
        d_backup = enabled;
    }

    public synchronized void setUseCustomBackupDir(boolean use) {
        d_useCustomDir = use;
    }

    public synchronized void setCustomBackupDir(String dir) {
        d_customDir = dir;
    }

    /** The model was changed (true) or saved or reset (false). */
    public synchronized void setModified(boolean modified) {
        d_modified = modified;
        if (!modified)
            stopTimer();
        else if (d_timer == null)
            reschedule();
    }

    /** Whether path is an autosave or a backup file. */
    public boolean isReservedPath(String path) {
        if (path == null)
            return false;
        String name = stripExt(new File(path).getName());
        return name.endsWith(AUTOSAVE) || name.endsWith(BACKUP);
    }

    /** Copies the file to its backup (when backups are on); false when that failed. */
    public boolean createBackupFile(String filename) {
        File bak;
        synchronized (this) {
            if (!d_backup || filename == null || isReservedPath(filename))
                return true;
            bak = fileFor(filename, BACKUP);
        }
        File src = new File(filename);
        if (!src.isFile())
            return true;
        try {
            bak.getParentFile().mkdirs();
            Files.copy(src.toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not back up " + filename, e);
            return false;
        }
    }

    /** The backup of the file, or null when there is none. */
    public synchronized File getBackupFile(String filename) {
        if (filename == null)
            return null;
        File bak = fileFor(filename, BACKUP);
        return bak.isFile() ? bak : null;
    }

    /** Stops autosaving; returns the last autosave file (null if none was written). */
    public synchronized String cancelAutosave() {
        stopTimer();
        d_autosave = false;
        return d_lastAutosave;
    }

    private File fileFor(String filename, String suffix) {
        File model = filename != null ? new File(filename)
                : new File(Application.getAppDataDir(d_appName), "Untitled." + d_ext);
        File dir = d_useCustomDir && d_customDir != null && !d_customDir.isEmpty() ? new File(d_customDir)
                : model.getAbsoluteFile().getParentFile();
        return new File(dir, stripExt(model.getName()) + suffix + "." + d_ext);
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void stopTimer() {
        if (d_timer != null) {
            d_timer.cancel();
            d_timer = null;
        }
    }

    private void reschedule() {
        stopTimer();
        if (!d_autosave || !d_modified)
            return;
        long ms = Math.max(1000L, Math.round(d_period.getValue(NonSI.MINUTE) * 60000.0));
        d_timer = new Timer("autosave", true);
        d_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                autosave();
            }
        }, ms, ms);
    }

    private void autosave() {
        File f;
        synchronized (this) {
            if (!d_modified || !d_autosave)
                return;
            f = fileFor(d_filename, AUTOSAVE);
        }
        try {
            f.getParentFile().mkdirs();
            d_handler.save(f);
            synchronized (this) {
                d_lastAutosave = f.getAbsolutePath();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Autosave to " + f + " failed", e);
        }
    }
}
