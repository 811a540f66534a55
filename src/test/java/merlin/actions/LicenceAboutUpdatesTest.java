package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.PathfinderLM;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.gui.AboutDlg;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Help menu's licence dialog (which refuses every activation), about box and update check
 * (against a local version file named by the system property updates.url).
 */
class LicenceAboutUpdatesTest {

    /** Texts shown in a window: labels, buttons and text areas. */
    private static void texts(Component c, List<String> out) {
        // The else-ifs count each component's own text once; its children are still searched
        // below.
        if (c instanceof JLabel)
            out.add(((JLabel) c).getText());
        else if (c instanceof AbstractButton)
            out.add(((AbstractButton) c).getText());
        else if (c instanceof JTextComponent)
            out.add(((JTextComponent) c).getText());
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                texts(child, out);
    }

    private static String text(Component c) {
        List<String> out = new ArrayList<>();
        texts(c, out);
        return String.join("\n", out);
    }

    /**
     * First match in depth-first order; null when absent, so a missing button fails as a
     * NullPointerException.
     */
    private static AbstractButton button(Component c, String name) {
        if (c instanceof AbstractButton && name.equals(((AbstractButton) c).getText()))
            return (AbstractButton) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = button(child, name);
                if (b != null)
                    return b;
            }
        return null;
    }

    /**
     * Runs a Help-menu action; while its modal dialog shows, the user step runs (on the event
     * thread) each tenth of a second until it returns true, having closed the dialog.
     */
    private static void runWithDialog(MerlinOp op, Class<? extends JDialog> type, Predicate<JDialog> user)
            throws Exception {
        // The dialog is modal, so the hook does not return until it closes; this timer acts on it
        // from the event thread meanwhile.
        Timer t = new Timer(100, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && user.test((JDialog) w)) {
                    t.stop();
                    return;
                }
        });
        t.start();
        EditorTestSupport.onEdt(() -> {
            UIHook.run(null, op.getClass().getSimpleName(), op, 0);
            return null;
        });
        // Stopped again in case the user step never returned true.
        t.stop();
    }

    @Test
    void theLicenceDialogRefusesActivation() throws Exception {
        EditorTestSupport.app();
        String[] status = new String[1];
        runWithDialog(License.UI_HOOK.getMerOp(), ActivationDlg.class, dlg -> {
            button(dlg, "Activate").doClick();
            status[0] = text(dlg);
            button(dlg, "Close").doClick();
            return true;
        });
        // (?s) lets .* cross the newlines text() puts between components.
        assertTrue(status[0].matches("(?s).*Activation of .* failed.*"), status[0]);
        assertFalse(PathfinderLM.getInstance().isAuthorized());
    }

    @Test
    void theAboutBoxShowsTheRevisionAndLicenceState() throws Exception {
        EditorTestSupport.app();
        String[] shown = new String[1];
        runWithDialog(AboutAction.UI_HOOK.getMerOp(), AboutDlg.class, dlg -> {
            shown[0] = text(dlg);
            button(dlg, "OK").doClick();
            return true;
        });
        assertTrue(shown[0].contains("Revision: 2024.1.0702"), shown[0]);
        assertTrue(shown[0].contains("not licensed"), shown[0]);
    }

    /** Starts the editor as main does and tells whether the update dialog came up (closing it). */
    private static boolean updateShownOnStart() throws Exception {
        MerlinApp app = EditorTestSupport.app();
        boolean[] shown = new boolean[1];
        Timer t = new Timer(100, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof CheckForUpdatesDlg && w.isShowing()) {
                    shown[0] = true;
                    ((CheckForUpdatesDlg) w).getButton(CheckForUpdatesDlg.OK).doClick();
                }
        });
        t.start();
        try {
            EditorTestSupport.onEdt(() -> {
                app.start(new String[0]);
                return null;
            });
            // Waits up to 30 times 100 ms, 3 s; a dialog that has not come by then counts as not
            // shown.
            for (int i = 0; i < 30 && !shown[0]; i++)
                Thread.sleep(100);
        } finally {
            t.stop();
            EditorTestSupport.onEdt(() -> {
                app.getMainFrame().setVisible(false);
                return null;
            });
        }
        return shown[0];
    }

    @Test
    void checkForUpdatesReadsTheConfiguredSourceAndSkipsAVersion(@TempDir Path dir) throws Exception {
        EditorTestSupport.app();
        MerlinPrefs.installAlternate(null);
        Path versions = dir.resolve("version.properties");
        // 2099.1.0001 is meant to be newer than the running build, so an update is offered.
        Files.writeString(versions, "version=2099.1.0001\nurl=file:///nowhere\nnotes=Newer things\n");
        System.setProperty("updates.url", versions.toUri().toString());
        String[] shown = new String[1];
        try {
            runWithDialog(CheckForUpdatesAction.UI_HOOK.getMerOp(), CheckForUpdatesDlg.class, dlg -> {
                AbstractButton skip = button(dlg, "Skip This Version");
                String s = text(dlg);
                // Returning false keeps the timer polling until the check has answered.
                if (!s.contains("is available") && !s.contains("Unable"))
                    return false;  // the answer has not come yet
                shown[0] = s;
                // With Skip disabled the dialog is closed with OK, and the asserts below fail
                // showing its text.
                if (skip.isEnabled())
                    skip.doClick();
                else
                    button(dlg, "OK").doClick();
                return true;
            });
            assertTrue(shown[0].contains("Version 2099.1.0001 is available"), shown[0]);
            assertTrue(MerlinPrefs.getBoolean(MerlinPrefs.SKIP_UPDATE));
            assertEquals("2099.1.0001", MerlinPrefs.getString(MerlinPrefs.SKIP_UPDATE_VERSION));

            // at the next start the skipped version is not offered, a newer one is
            assertFalse(updateShownOnStart());
            // A different, newer version is not covered by the skip, so it is offered.
            Files.writeString(versions, "version=2099.2.0001\n");
            assertTrue(updateShownOnStart());
        } finally {
            // The property and the skip preferences are cleared so later tests do not inherit
            // them.
            System.clearProperty("updates.url");
            EditorTestSupport.onEdt(() -> {
                MerlinApp.removePref(MerlinPrefs.SKIP_UPDATE);
                MerlinApp.removePref(MerlinPrefs.SKIP_UPDATE_VERSION);
                return null;
            });
        }
    }
}
