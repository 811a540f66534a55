// Small replacement of the vendor class thunderheadeng.gui.guiProgressMonitor, written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import thunderheadeng.util.TaskProgress;

/**
 * Shows the progress of a long task (message, bar, cancel button) in a window that pops up when
 * the task lasts longer than the popup delay. {@link #exec} runs a task on a worker thread while
 * the user interface stays alive.
 */
public class guiProgressMonitor {

    /** A task without result. */
    @FunctionalInterface
    public interface PMRunnable {
        void run() throws Exception;
    }

    private final Window d_parent;
    private final String d_title;
    private final boolean d_cancellable;
    private final TaskProgress d_progress;
    private final boolean d_modal;
    private int d_popupDelay;
    private String d_cancelText = "Cancel";
    private JDialog d_dlg;
    private Timer d_popupTimer;
    private Timer d_updateTimer;

    public guiProgressMonitor(Window parent, String title, boolean cancellable, TaskProgress progress) {
        this(parent, title, cancellable, progress, 500, true);
    }

    /** @param popupDelay ms before the window shows; modal: whether it blocks the other windows */
    public guiProgressMonitor(Window parent, String title, boolean cancellable, TaskProgress progress, int popupDelay,
            boolean modal) {
        d_parent = parent;
        d_title = title;
        d_cancellable = cancellable;
        d_progress = progress;
        d_popupDelay = popupDelay;
        d_modal = modal;
    }

    public void setPopupDelay(int ms) {
        d_popupDelay = ms;
    }

    public void setCancelText(String text) {
        d_cancelText = text;
    }

    /** Runs task, showing the progress; its exception comes wrapped, a cancellation as itself. */
    public void exec(PMRunnable task) throws ExecutionException {
        exec(() -> {
            task.run();
            return null;
        });
    }

    /** Runs task and returns its result (see {@link #exec(PMRunnable)}). */
    public <T> T exec(Callable<T> task) throws ExecutionException {
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        if (SwingUtilities.isEventDispatchThread()) {
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            Thread worker = new Thread(() -> {
                try {
                    result[0] = task.call();
                } catch (Throwable t) {
                    error[0] = t;
                } finally {
                    EventQueue.invokeLater(() -> {
                        end();
                        loop.exit();
                    });
                }
            }, d_title);
            begin();
            worker.start();
            loop.enter();
            end();
        } else {
            begin();
            try {
                result[0] = task.call();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                end();
            }
        }
        if (error[0] instanceof CancellationException)
            throw (CancellationException) error[0];
        if (error[0] != null)
            throw new ExecutionException(error[0]);
        @SuppressWarnings("unchecked")
        T r = (T) result[0];
        return r;
    }

    /** The work starts: the window shows after the popup delay. */
    public void begin() {
        if (GraphicsEnvironment.isHeadless())
            return;
        runOnEdt(() -> {
            if (d_popupTimer != null)
                return;
            d_popupTimer = new Timer(Math.max(0, d_popupDelay), e -> show());
            d_popupTimer.setRepeats(false);
            d_popupTimer.start();
        });
    }

    /** The work is done: the window closes. */
    public void end() {
        if (GraphicsEnvironment.isHeadless())
            return;
        runOnEdt(() -> {
            if (d_popupTimer != null) {
                d_popupTimer.stop();
                d_popupTimer = null;
            }
            if (d_updateTimer != null) {
                d_updateTimer.stop();
                d_updateTimer = null;
            }
            if (d_dlg != null) {
                d_dlg.dispose();
                d_dlg = null;
            }
        });
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    private void show() {
        if (d_popupTimer == null)
            return;
        d_dlg = new JDialog(d_parent, d_title, d_modal ? JDialog.ModalityType.DOCUMENT_MODAL : JDialog.ModalityType.MODELESS);
        d_dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JLabel msg = new JLabel(" ");
        JProgressBar bar = new JProgressBar(0, 1000);
        bar.setPreferredSize(new Dimension(320, bar.getPreferredSize().height));
        JPanel p = new JPanel(new BorderLayout(6, 6));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(msg, BorderLayout.NORTH);
        p.add(bar, BorderLayout.CENTER);
        if (d_cancellable && d_progress != null) {
            JButton cancel = new JButton(d_cancelText);
            cancel.addActionListener(e -> {
                d_progress.cancel();
                cancel.setEnabled(false);
            });
            JPanel south = new JPanel();
            south.add(cancel);
            p.add(south, BorderLayout.SOUTH);
        }
        d_dlg.setContentPane(p);
        Runnable update = () -> {
            if (d_progress == null) {
                bar.setIndeterminate(true);
                return;
            }
            String m = d_progress.getMessage();
            msg.setText(m == null || m.isEmpty() ? " " : m);
            bar.setIndeterminate(d_progress.isIndeterminate());
            bar.setValue((int) Math.round(1000 * Math.max(0, Math.min(1, d_progress.getFraction()))));
        };
        update.run();
        d_updateTimer = new Timer(100, e -> update.run());
        d_updateTimer.start();
        d_dlg.pack();
        d_dlg.setLocationRelativeTo(d_parent);
        // a modal window blocks here while the work goes on; end() closes it
        SwingUtilities.invokeLater(() -> {
            if (d_dlg != null)
                d_dlg.setVisible(true);
        });
    }
}
