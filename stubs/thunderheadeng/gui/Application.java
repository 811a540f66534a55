// Small replacement of the vendor class thunderheadeng.gui.Application, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.util.TeciProps;

/**
 * Base of every program start: the application singleton, its name and command-line switches
 * ({@code -debug}, {@code -verbose}, {@code -dev}), the user preferences file in the app-data
 * folder, the install folder (found from where the code lives), the working folder, the active
 * frame and the wait cursor.
 */
public abstract class Application {
    private static final Logger LOGGER = Logger.getLogger(Application.class.getName());

    private static Application s_app;
    private static boolean s_debug = false;
    private static boolean s_verbose = false;
    private static boolean s_dev = false;

    private final String d_name;
    private final String[] d_args;
    private final int d_flags;
    private final TeciProps d_prefs = new TeciProps();
    private JFrame d_mainFrame;
    private String d_workingDir;
    private String d_installDir;
    private WaitCursorMgr d_mainWaitMgr;
    private final ResourcePaths d_resourcePaths = new ResourcePaths("lib");

    /**
     * @param name the program's name (also the name of its app-data folder and prefs file)
     * @param args the command line
     * @param flags options of the program
     */
    public Application(String name, String[] args, int flags) {
        s_app = this;
        d_name = name;
        d_args = args == null ? new String[0] : args.clone();
        d_flags = flags;
        for (String a : d_args) {
            if (a.equalsIgnoreCase("-debug"))
                s_debug = true;
            else if (a.equalsIgnoreCase("-verbose"))
                s_verbose = true;
            else if (a.equalsIgnoreCase("-dev"))
                s_dev = true;
        }
        loadLibraries();
        loadPreferences();
    }

    /** The running application, or null before one is made. */
    public static Application getApp() {
        return s_app;
    }

    public static boolean isDebug() {
        return s_debug;
    }

    public static boolean isVerbose() {
        return s_verbose;
    }

    public static boolean isDev() {
        return s_dev;
    }

    public String getAppName() {
        return d_name;
    }

    /** Loads the native libraries the program needs. */
    protected abstract void loadLibraries();

    /** True when folder is the program's install folder. */
    public abstract boolean isInstallFolder(File folder);

    /** The usual test of an install folder: it holds a {@code lib} folder (a file system root never is one). */
    public boolean isInstallFolderDefault(File folder) {
        return folder != null && folder.getParentFile() != null && new File(folder, "lib").isDirectory();
    }

    /**
     * Loads a native library: from the install folder (or its {@code lib} folder) when the file is
     * there, else from the library path.
     */
    public static void loadLib(String name) {
        String file = System.mapLibraryName(name);
        if (s_app != null) {
            for (File dir : new File[] { new File(s_app.getInstallDir()), new File(s_app.getInstallDir(), "lib") }) {
                File f = new File(dir, file);
                if (f.isFile()) {
                    System.load(f.getAbsolutePath());
                    return;
                }
            }
        }
        System.loadLibrary(name);
    }

    /**
     * The install folder: the nearest folder, from where the program's code lives upward, that
     * {@link #isInstallFolder(File)} accepts; else the current folder.
     */
    public String getInstallDir() {
        if (d_installDir == null) {
            File start = codeLocation();
            for (File f = start; f != null; f = f.getParentFile()) {
                if (isInstallFolder(f)) {
                    d_installDir = f.getAbsolutePath();
                    break;
                }
            }
            if (d_installDir == null)
                d_installDir = new File(System.getProperty("user.dir")).getAbsolutePath();
        }
        return d_installDir;
    }

    private File codeLocation() {
        try {
            CodeSource src = getClass().getProtectionDomain().getCodeSource();
            if (src != null && src.getLocation() != null) {
                File f = new File(src.getLocation().toURI()).getAbsoluteFile();
                return f.isFile() ? f.getParentFile() : f;
            }
        } catch (URISyntaxException | SecurityException | IllegalArgumentException e) {
            LOGGER.log(Level.FINE, "No code location", e);
        }
        return new File(System.getProperty("user.dir")).getAbsoluteFile();
    }

    /** A file shipped with the program, by its path inside the install folder. */
    public String getResourceFile(String name) {
        return new File(getInstallDir(), name).getPath();
    }

    /**
     * The folder of the user's data of the named program, ending with a separator: under
     * %APPDATA% on Windows, else ~/.name.
     */
    public static String getAppDataDir(String appName) {
        String appData = System.getenv("APPDATA");
        File dir;
        if (appData != null && System.getProperty("os.name", "").toLowerCase().startsWith("win"))
            dir = new File(appData, appName);
        else
            dir = new File(System.getProperty("user.home"), "." + appName.toLowerCase().replace(' ', '_'));
        return dir.getPath() + File.separator;
    }

    /** This program's app-data folder (made when missing), ending with a separator. */
    public String getAppDataDir() {
        String dir = getAppDataDir(getAppName());
        new File(dir).mkdirs();
        return dir;
    }

    /** The folder of the data shared by all users of the machine (%ProgramData% on Windows). */
    public String getProgramDataDir() {
        String pd = System.getenv("ProgramData");
        if (pd == null)
            pd = System.getenv("PROGRAMDATA");
        File dir = pd != null ? new File(pd, getAppName()) : new File("/usr/local/share", getAppName().toLowerCase());
        return dir.getPath() + File.separator;
    }

    /** The folders, relative to the install folder, that hold the program's resource libraries. */
    public ResourcePaths getResourcePaths() {
        return d_resourcePaths;
    }

    /** Relative folders of resource libraries, searched in order. */
    public static class ResourcePaths {
        private final List<String> d_dirs = new ArrayList<>();

        public ResourcePaths(String... dirs) {
            d_dirs.addAll(java.util.Arrays.asList(dirs));
        }

        public List<String> getDirs() {
            return d_dirs;
        }
    }

    /** The prefs file of the named program in the given app-data folder. */
    public static String getPrefsFilename(String appDataDir, String appName) {
        return new File(appDataDir, appName.toLowerCase().replace(' ', '_') + ".props").getPath();
    }

    public String getPrefsFilename() {
        return getPrefsFilename(getAppDataDir(getAppName()), getAppName());
    }

    /** The user's preferences, read from the prefs file when the application was made. */
    public TeciProps getPrefs() {
        return d_prefs;
    }

    /** Reads the prefs file (nothing when it does not exist yet). */
    public void loadPreferences() {
        File f = new File(getPrefsFilename());
        if (!f.isFile())
            return;
        try {
            d_prefs.load(f);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read preferences " + f, e);
        }
    }

    /** A preference by its key (null when not set). */
    public String getPreference(String key) {
        return d_prefs.getProperty(key);
    }

    public void setPreference(String key, String value) {
        d_prefs.setProperty(key, value);
    }

    /** Writes the prefs file. */
    public void savePreferences() throws IOException {
        File f = new File(getPrefsFilename());
        f.getParentFile().mkdirs();
        d_prefs.save(f);
    }

    /** Sets the working folder from a folder, or from a file (its folder). */
    public void setWorkingDir(String path) {
        if (path == null)
            return;
        File f = new File(path).getAbsoluteFile();
        d_workingDir = (f.isDirectory() ? f : f.getParentFile()).getPath();
    }

    public JFrame getMainFrame() {
        return d_mainFrame;
    }

    protected void setMainFrame(JFrame frame) {
        d_mainFrame = frame;
        d_mainWaitMgr = frame == null ? null : new WaitCursorMgr(frame);
    }

    /** The frame the user works in: the one of the focused window, else the main frame. */
    public JFrame getActiveFrame() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (w != null && !(w instanceof JFrame))
            w = w.getOwner();
        if (w != null && w.isShowing())
            return (JFrame) w;
        return d_mainFrame;
    }

    /** The wait-cursor managers that {@link #beginWaitCursor()} uses (a copy that may be changed). */
    public List<WaitCursorMgr> getWaitMgrs() {
        List<WaitCursorMgr> mgrs = new ArrayList<>();
        if (d_mainWaitMgr != null)
            mgrs.add(d_mainWaitMgr);
        return mgrs;
    }

    /** Shows the wait cursor over the program's windows until {@link #endWaitCursor()}. */
    public void beginWaitCursor() {
        for (WaitCursorMgr m : getWaitMgrs())
            m.beginWaitCursor(false);
    }

    public void endWaitCursor() {
        for (WaitCursorMgr m : getWaitMgrs())
            m.endWaitCursor();
    }

    /** Tells the user about an error (on the console when there is no screen). */
    public void error(String title, String msg) {
        LOGGER.warning(title + ": " + msg);
        if (java.awt.GraphicsEnvironment.isHeadless())
            return;
        Component parent = getActiveFrame();
        Runnable show = () -> JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            SwingUtilities.invokeLater(show);
    }

}
