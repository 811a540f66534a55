// Small replacement of the vendor class thunderheadeng.gui.CrashCatcher, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.util.TypedProp;

/**
 * Handles uncaught exceptions: writes a crash log (the error, the last user actions, the
 * program's own lines), lets the program save what it can, and tells the user.
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler {

    /** Preference: tell the user where the crash log went. */
    public static final TypedProp<Boolean> PROP_INFO_NAG = new TypedProp<>("CrashCatcher.InfoNag", Boolean.TRUE);

    private static final int MAX_ACTIONS = 50;
    private static final Deque<String> s_actions = new ArrayDeque<>();

    private final Application d_app;
    private final ICrashHandler d_handler;
    private final IAdditionalLogParams d_params;
    private boolean d_reporting = false;

    public CrashCatcher(Application app, ICrashHandler handler, IAdditionalLogParams params) {
        d_app = app;
        d_handler = handler;
        d_params = params;
    }

    /** Remembers a user action, for the crash log. */
    public static void logAction(String action) {
        synchronized (s_actions) {
            s_actions.addLast(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + action);
            while (s_actions.size() > MAX_ACTIONS)
                s_actions.removeFirst();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        report(null, "An unexpected error occurred.", t, e);
    }

    /** Writes the crash log of e, lets the program clean up, and tells the user. */
    public void report(Component parent, String title, Thread t, Throwable e) {
        synchronized (this) {
            if (d_reporting) {
                e.printStackTrace();
                return;
            }
            d_reporting = true;
        }
        try {
            List<String> messages = new ArrayList<>();
            File log = writeLog(t, e);
            if (log != null)
                messages.add("Crash log: " + log.getAbsolutePath());
            if (d_handler != null) {
                try {
                    d_handler.cleanup(d_app, messages);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            e.printStackTrace();
            boolean nag = d_app == null || !Boolean.FALSE.equals(d_app.getPrefs().get(PROP_INFO_NAG));
            if (!GraphicsEnvironment.isHeadless() && nag) {
                StringBuilder msg = new StringBuilder(title).append('\n').append(String.valueOf(e)).append('\n');
                for (String m : messages)
                    msg.append('\n').append(m);
                Runnable show = () -> JOptionPane.showMessageDialog(parent, msg.toString(), "Error",
                        JOptionPane.ERROR_MESSAGE);
                if (SwingUtilities.isEventDispatchThread())
                    show.run();
                else
                    SwingUtilities.invokeLater(show);
            }
        } finally {
            synchronized (this) {
                d_reporting = false;
            }
        }
    }

    private File writeLog(Thread t, Throwable e) {
        List<String> lines = new ArrayList<>();
        lines.add("Time: " + new Date());
        lines.add("Program: " + (d_app == null ? "" : d_app.getAppName()));
        lines.add("Java: " + System.getProperty("java.version") + " " + System.getProperty("os.name") + " "
                + System.getProperty("os.arch"));
        if (d_params != null) {
            try {
                d_params.getAdditionalParams(lines);
            } catch (RuntimeException ex) {
                lines.add("(parameters unavailable: " + ex + ")");
            }
        }
        lines.add("Thread: " + (t == null ? "" : t.getName()));
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        lines.add(sw.toString());
        lines.add("Last actions:");
        synchronized (s_actions) {
            lines.addAll(s_actions);
        }
        String dir = null;
        try {
            dir = d_handler == null ? null : d_handler.getLogFileDir();
        } catch (RuntimeException ex) {
            dir = null;
        }
        if (dir == null)
            dir = d_app != null ? d_app.getAppDataDir() : System.getProperty("java.io.tmpdir");
        File f = new File(dir, "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
            return f;
        } catch (IOException ex) {
            return null;
        }
    }
}
