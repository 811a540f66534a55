/*
 * Shows the progress of a running simulation. The dialog holds a grid of read-only value fields, a
 * scrolling log console, and buttons whose labels and enabled states follow setState. Button
 * presses, close attempts and the stuck-pause path become EventOp objects. Each is fired to every
 * registered DlgListener in registration order, so listeners perform the actual simulation
 * control. A Swing Timer refreshes the run-time field from a WallClockTimerListener that
 * accumulates only running intervals. createLogHandler lets java.util.logging records appear in
 * the same console.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;

import merlin.Intl;
import merlin.MerlinApp;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class RunSimDlg extends guiDialog {

    private static final long serialVersionUID = 8942847620837494893L;
    /**
     * Preference key whose value is stored as "true" or "false" for the show-results checkbox.
     */
    public static final String PREF_SHOW_RESULTS = "RunSimDlg_show_results"; //$NON-NLS-1$
    public static final String PREF_PAUSE_IF_STUCK = "RunSimDlg_pause_if_stuck"; //$NON-NLS-1$

    // State variable codes
    public static final int SIM_PRE = 0;
    /**
     * Codes accepted by setState. d_state starts at -1, so the first setState call always applies
     * its branch.
     */
    public static final int SIM_RUNNING = 1;
    public static final int SIM_PAUSED = 2;
    public static final int SIM_COMPLETE = 3;

    /**
     * The pause and OK button texts are compared by string equality in the pause listener and
     * okCancel to choose which event fires. These strings must therefore stay distinct from each
     * other.
     */
    private static final String STR_PAUSE = Intl.intl(" Pause "); //$NON-NLS-1$
    private static final String STR_RESUME = Intl.intl("Resume"); //$NON-NLS-1$
    private static final String STR_OK = Intl.intl("OK"); //$NON-NLS-1$
    private static final String STR_CANCEL = Intl.intl("Cancel"); //$NON-NLS-1$
    private static final String STR_RESULTS = Intl.intl("Results"); //$NON-NLS-1$
    private static final String STR_LOG = Intl.intl("Save Log..."); //$NON-NLS-1$
    private static final String STR_SHOW_VIS = Intl.intl("Debug"); //$NON-NLS-1$

    /**
     * One fixed decimal place with at least one integer digit, e.g. 12.345 shows as "12.3" and 0
     * as "0.0".
     */
    private static final DecimalFormat FMT_DBL = new DecimalFormat("#######0.0"); //$NON-NLS-1$

    // Buttons
    private JButton d_btOK;
    private JButton d_btPause;
    private JButton d_btResults;
    private JButton d_btSaveLog;
    private JButton d_btShowVis;

    // Labels to provide column and row info
    private guiLabel d_labSimTime;
    private guiLabel d_labRunTime;
    private guiLabel d_labOccsRem;
    private guiLabel d_labOccsTotal;
    private guiLabel d_labDTGMax;
    private guiLabel d_labDTGAvg;

    // Fields for data
    private guiField d_fldSimTime;
    private guiField d_fldRunTime;
    private guiField d_fldOccsRem;
    private guiField d_fldOccsTotal;
    private guiField d_fldDTGMax;
    private guiField d_fldDTGAvg;

    private guiCheckBox d_ckShowResults;
    private guiCheckBox d_ckPauseIfStuck;

    private guiLabel d_stuckLbl;

    private Timer d_runTime;
    private ScrollingConsole d_log;

    // Listeners for this dialog
    private List<DlgListener> d_listeners;

    /**
     * Set to true only by choosing No in the cancel prompt or through setCancelled.
     */
    private boolean d_canceled;

    // Current state of state variable
    private int d_state = -1;

    public RunSimDlg(JFrame parent) {
        super(parent, Intl.intl("Run Simulation"), 1); //$NON-NLS-1$
        this.setResizable(true);
        d_canceled = false;

        d_btOK = getButton(1);
        d_btOK.setText(STR_OK);
        d_btPause = new JButton(STR_PAUSE);
        d_btResults = new JButton(STR_RESULTS);
        d_btSaveLog = new JButton(STR_LOG);
        d_btShowVis = new JButton(STR_SHOW_VIS);
        JButton[] buttons = { d_btShowVis, d_btResults, d_btPause, d_btOK };
        setButtons(buttons);

        d_log = new ScrollingConsole();
        d_log.setPreferredSize(new Dimension(450, 150));
        getDialogPane().setLayout(new BorderLayout());
        // getFieldPanel creates the value fields, so it must run before the setters further down
        // that write to them.
        getDialogPane().add(getFieldPanel(), BorderLayout.NORTH);
        getDialogPane().add(d_log, BorderLayout.CENTER);
        getDialogPane().add(getLowerPanel(), BorderLayout.SOUTH);

        // Attach to events
        d_listeners = new Vector<DlgListener>();
        connectToEvent(d_btOK, new EventOK());
        connectToEvent(d_btSaveLog, new EventLog());
        connectToEvent(d_btResults, new EventResults());
        connectToEvent(d_btShowVis, new ShowVisAction());
        d_btPause.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The pause button disables itself at once and is re-enabled only by setState for
                // SIM_RUNNING or SIM_PAUSED. setState ignores a repeated state, so a listener must
                // move the dialog to a different state, or the button stays disabled.
                d_btPause.setEnabled(false);
                if (d_btPause.getText().equals(STR_PAUSE)) {
                    fireEvent(new EventPause());
                } else if (d_btPause.getText().equals(STR_RESUME)) {
                    fireEvent(new EventResume());
                } else {
                    assert (false);
                }
            }
        });

        // Setup timers
        WallClockTimerListener wctl = new WallClockTimerListener();
        // Ticks every 100 ms while running. The overridden start and stop also mark the wall-clock
        // listener, so time spent paused is excluded from the displayed run time.
        d_runTime = new Timer(100, wctl) {
            private static final long serialVersionUID = -8329484171124712280L;

            @Override
            public void start() {
                super.start();
                wctl.start();
            }

            @Override
            public void stop() {
                super.stop();
                wctl.stop();
            }
        };
        // The initial delay applies on every start, so after a resume the field keeps its old
        // value for about a second.
        d_runTime.setInitialDelay(1000); // don't show for the first second

        // Initialize values of fields
        setSimTime(0);
        setRunTime(0);
        setOccsRem(0);
        setOccsTotal(0);
        setDTGMax(0);
        setDTGAvg(0);
    }

    public void setTitleFromPath(String pthFilePath) {
        this.setTitle(String.format(Intl.intl("Run Simulation - %s"), getName(pthFilePath))); //$NON-NLS-1$
    }

    /**
     * totalTime holds the sum of finished running intervals and lastStart marks the start of the
     * current one. For example, 3 s running, a pause, then a resume and 2 more seconds: the tick
     * computes 2000 + 3000 ms and shows "5.0".
     */
    private class WallClockTimerListener implements ActionListener {
        private long totalTime;
        private long lastStart;

        public WallClockTimerListener() {
            totalTime = 0;
            lastStart = System.currentTimeMillis();
        }

        public void start() {
            lastStart = System.currentTimeMillis();
        }

        public void stop() {
            // Folds the interval since the last start into totalTime.
            totalTime += System.currentTimeMillis() - lastStart;
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            long t = System.currentTimeMillis() - lastStart + totalTime;
            double runTime = t / 1000.0;
            setRunTime(runTime);
        }
    }

    /**
     * Callbacks the dialog fires; each call receives the dialog itself so a listener can read or
     * update it.
     */
    public interface DlgListener {
        public void actionOK(RunSimDlg dlg);

        public void actionCancel(RunSimDlg dlg);

        public void actionStop(RunSimDlg dlg);

        public void actionPause(RunSimDlg dlg);

        public void actionResume(RunSimDlg dlg);

        public void actionResults(RunSimDlg dlg);

        public void actionLog(RunSimDlg dlg);

        public void actionShowVis(RunSimDlg dlg);

        public void changeState(RunSimDlg dlg, int state);
    }

    /**
     * One command object per listener method, so fireEvent can apply any event to every listener
     * with one loop.
     */
    private interface EventOp {
        void fire(DlgListener dl);
    }

    private static String getName(String filename) {
        return (new File(filename)).getName();
    }

    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            if (isVisible()) {
                if (!okCancel()) {
                    return;
                }
            }
        }
        super.setVisible(visible);
    }

    /**
     * With the OK label (after SIM_COMPLETE), it fires actionOK. With the Cancel label, it asks
     * whether to save progress. No fires actionCancel, sets the canceled flag and stops the timer.
     * Yes fires actionStop and stops the timer without setting the flag. Cancelling or closing the
     * prompt returns false and fires nothing.
     */
    private boolean okCancel() {
        if (d_btOK.getText().equals(STR_OK)) {
            fireEvent(new EventOK());
        } else if (d_btOK.getText().equals(STR_CANCEL)) {
            String msg = Intl.intl("Save simulation progress (enables resume)?"); //$NON-NLS-1$
            int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Cancel"), JOptionPane.YES_NO_CANCEL_OPTION); //$NON-NLS-1$
            if (choice == JOptionPane.NO_OPTION) {
                fireEvent(new EventCancel());
                d_canceled = true;
                d_runTime.stop();
            } else if (choice == JOptionPane.YES_OPTION) {
                fireEvent(new EventStop());
                d_runTime.stop();
            } else {
                return false;
            }
        } else {
            assert (false);
        }
        return true;
    }

    /**
     * The same EventOp instance is reused for every press of the button.
     */
    private void connectToEvent(JButton bt, final EventOp op) {
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fireEvent(op);
            }
        });
    }

    public void writeLogText(PrintStream ps) {
        d_log.writeText(ps);
    }

    /**
     * Lays out three rows of two label/field pairs.
     */
    private guiPanel getFieldPanel() {
        guiPanel fields = new guiPanel(new GridBagLayout());
        d_labSimTime = new guiLabel(Intl.intl("Sim Time (s):")); //$NON-NLS-1$
        d_labRunTime = new guiLabel(Intl.intl("Run Time (s):")); //$NON-NLS-1$
        d_labOccsRem = new guiLabel(Intl.intl("Occs Rem:")); //$NON-NLS-1$
        d_labOccsTotal = new guiLabel(Intl.intl("Occs Total:")); //$NON-NLS-1$
        d_labDTGMax = new guiLabel(Intl.intl("DTG Max (m):")); //$NON-NLS-1$
        d_labDTGAvg = new guiLabel(Intl.intl("DTG Avg (m):")); //$NON-NLS-1$
        d_fldSimTime = new guiTextField();
        d_fldRunTime = new guiTextField();
        d_fldOccsRem = new guiIntField();
        d_fldOccsTotal = new guiIntField();
        d_fldDTGMax = new guiTextField();
        d_fldDTGAvg = new guiTextField();

        fixField(d_fldSimTime);
        fixField(d_fldRunTime);
        fixField(d_fldOccsRem);
        fixField(d_fldOccsTotal);
        fixField(d_fldDTGMax);
        fixField(d_fldDTGAvg);

        int x = 0;
        int y = 0;
        GridBagUtil.add(fields, d_labSimTime, x++, y, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldSimTime, x++, y, 1, 1, 0, 0, 12, 24);
        GridBagUtil.add(fields, d_labRunTime, x++, y, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldRunTime, x++, y, 1, 1, 0, 0, 12, 0);

        y++;
        x = 0;
        GridBagUtil.add(fields, d_labOccsRem, x++, y, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldOccsRem, x++, y, 1, 1, 0, 0, 12, 24);
        GridBagUtil.add(fields, d_labOccsTotal, x++, y, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldOccsTotal, x++, y, 1, 1, 0, 0, 12, 0);

        y++;
        x = 0;
        GridBagUtil.add(fields, d_labDTGMax, x++, y, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldDTGMax, x++, y, 1, 1, 0, 0, 12, 24);
        GridBagUtil.add(fields, d_labDTGAvg, x++, y, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldDTGAvg, x++, y, 1, 1, 0, 0, 12, 0);

        GridBagUtil.addGlue(fields);
        return fields;
    }

    /**
     * Also creates the show-results checkbox, so getResultsOnFinish is only valid after this has
     * run.
     */
    public guiPanel getLowerPanel() {
        guiPanel panel = new guiPanel(new GridBagLayout());

        d_ckShowResults = new guiCheckBox(Intl.intl("Show results when finished")); //$NON-NLS-1$
        bindToPref(d_ckShowResults, PREF_SHOW_RESULTS, true);
        d_ckPauseIfStuck = new guiCheckBox(Intl.intl("Pause if occupants appear to be stuck")); //$NON-NLS-1$
        d_ckPauseIfStuck.setSelected(true);
        d_stuckLbl = new guiLabel(Intl.intl("Warning: Occupants appear to be stuck.")); //$NON-NLS-1$
        d_stuckLbl.setForeground(Color.RED);

        int row = 0;
        int col = 0;
        GridBagUtil.add(panel, d_ckShowResults, col, row++, 4, 1, 12, 0, 0, 0);
        GridBagUtil.add(panel, d_ckPauseIfStuck, col, row++, 4, 1, 6, 0, 0, 0);
        GridBagUtil.add(panel, d_stuckLbl, col, row++, 4, 1, 6, 0, 0, 0);
        GridBagUtil.addGlue(panel);

        // Freeze the preferred size so showing the warning label doesn't re-layout
        panel.setPreferredSize(panel.getPreferredSize());
        d_stuckLbl.setVisible(false);
        return panel;
    }

    /**
     * A missing preference falls back to def. Any stored text other than "true" (in any case)
     * reads as false. The resolved value is written back so the key always exists, and every later
     * click stores the new state. Without an application, no listener is attached and clicks are
     * not saved.
     */
    public static void bindToPref(final JToggleButton bt, final String prefKey, boolean def) {
        // Without an application there are no preferences; use the default
        if (Application.getApp() == null) {
            bt.setSelected(def);
            return;
        }

        String strPref = Application.getApp().getPreference(prefKey);
        boolean initState = (strPref == null ? def : Boolean.parseBoolean(strPref));
        Application.getApp().setPreference(prefKey, Boolean.toString(initState));
        bt.setSelected(initState);
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Application.getApp().setPreference(prefKey, Boolean.toString(bt.isSelected()));
            }
        });
    }

    public boolean isCanceled() {
        return d_canceled;
    }

    public void setCancelled(boolean cancel) {
        d_canceled = cancel;
    }

    public boolean getResultsOnFinish() {
        return d_ckShowResults.isSelected();
    }

    /**
     * Repeated calls with the current state are ignored. An unknown code is recorded but changes
     * no control. SIM_COMPLETE disables the Debug button, and no branch here re-enables it.
     */
    public void setState(int state) {
        if (state == d_state)
            return;
        d_state = state;

        switch (state) {
        case SIM_PRE:
            d_btResults.setEnabled(false);
            d_btPause.setText(STR_PAUSE);
            d_btPause.setEnabled(false);
            d_btOK.setText(STR_CANCEL);
            d_runTime.stop();
            break;
        case SIM_RUNNING:
            d_btResults.setEnabled(true);
            d_btPause.setText(STR_PAUSE);
            d_btPause.setEnabled(true);
            d_btOK.setText(STR_CANCEL);
            d_runTime.start();
            break;
        case SIM_PAUSED:
            d_btResults.setEnabled(true);
            d_btPause.setText(STR_RESUME);
            d_btPause.setEnabled(true);
            d_btOK.setText(STR_CANCEL);
            d_runTime.stop();
            break;
        case SIM_COMPLETE:
            d_btResults.setEnabled(true);
            d_btPause.setText(STR_PAUSE);
            d_btPause.setEnabled(false);
            d_btShowVis.setEnabled(false);
            d_btOK.setText(STR_OK);
            d_runTime.stop();
            break;
        default:
            break;
        }
    }

    // Utility methods //

    private void fixField(guiField gf) {
        // Read-only, right-aligned and unfocusable, so keyboard navigation skips the value fields.
        gf.setEditable(false);
        gf.setHorizontalAlignment(JTextField.RIGHT);
        gf.setFocusable(false);
    }

    public void printToLog(String str) {
        d_log.addLine(str);
    }

    public Handler createLogHandler() {
        // Records below the handler's own level are dropped. WARNING and SEVERE use the warning
        // style. The text is the raw getMessage value, with no Formatter applied.
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < getLevel().intValue())
                    return;
                AttributeSet style = (record.getLevel().intValue() >= Level.WARNING.intValue() ? ScrollingConsole.STYLE_WARN
                        : ScrollingConsole.STYLE_DEFAULT);
                d_log.addLine(style, record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() throws SecurityException {
            }
        };
    }

    public void setSimTime(double val) {
        d_fldSimTime.setText(FMT_DBL.format(val));
    }

    /**
     * Remembers the previous stuck report so pausing happens only on a change from not stuck to
     * stuck.
     */
    private boolean d_lastStuckStatus = false;

    /**
     * The warning label follows every call, but the pause and modal message happen only on a
     * false-to-true change while the checkbox is ticked. For example, reports true, true, false,
     * true pause twice, on the first and fourth calls. The pause event fires before the modal
     * dialog blocks this thread.
     */
    public void setStuckStatus(boolean stuck) {
        d_stuckLbl.setVisible(stuck);
        if (!d_lastStuckStatus && stuck && d_ckPauseIfStuck.isSelected()) {
            fireEvent(new EventPause());
            // Display a modal dialog so that the user must acknowledge this will pause the program
            JOptionPane.showMessageDialog(
                    MerlinApp.getApp().getMainFrame(),
                    Intl.intl("The occupants appear to be stuck. Simulation paused.\n\nPlease help us prevent this problem in the future by\ncontacting support@vendor.example and explaining\nthe situation prior to this error or sharing your model."), //$NON-NLS-1$
                    Intl.intl("Simulation Stuck"), JOptionPane.WARNING_MESSAGE);
        }
        d_lastStuckStatus = stuck;
    }

    public void setRunTime(double val) {
        d_fldRunTime.setText(FMT_DBL.format(val));
    }

    public void setOccsRem(int val) {
        d_fldOccsRem.setText(Integer.toString(val));
    }

    public void setOccsTotal(int val) {
        d_fldOccsTotal.setText(Integer.toString(val));
    }

    public void setDTGMax(double val) {
        d_fldDTGMax.setText(FMT_DBL.format(val));
    }

    public void setDTGAvg(double val) {
        d_fldDTGAvg.setText(FMT_DBL.format(val));
    }

    public void setDTGMin(double val) {
    }

    /**
     * Listeners are notified in the order they were added.
     */
    private void fireEvent(EventOp op) {
        for (DlgListener dl : d_listeners) {
            op.fire(dl);
        }
    }

    public void deleteListener(DlgListener listener) {
        d_listeners.remove(listener);
    }

    public void addListener(DlgListener listener) {
        d_listeners.add(listener);
    }

    /**
     * Each of these classes forwards to exactly one DlgListener method, passing this dialog.
     */
    private class EventOK implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionOK(RunSimDlg.this);
        }
    }

    private class EventStop implements EventOp {
        @Override
        public void fire(DlgListener listener) {
            listener.actionStop(RunSimDlg.this);
        }
    }

    private class ShowVisAction implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionShowVis(RunSimDlg.this);
        }
    }

    private class EventCancel implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionCancel(RunSimDlg.this);
        }
    }

    private class EventPause implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionPause(RunSimDlg.this);
        }
    }

    private class EventResume implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionResume(RunSimDlg.this);
        }
    }

    private class EventResults implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionResults(RunSimDlg.this);
        }
    }

    private class EventLog implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionLog(RunSimDlg.this);
        }
    }

    @SuppressWarnings("unused")
    private class EventState implements EventOp {
        int d_newState;

        public EventState(int newState) {
            d_newState = newState;
        }

        @Override
        public void fire(DlgListener dl) {
            dl.changeState(RunSimDlg.this, d_newState);
        }
    }

}
