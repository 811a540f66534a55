/*
 * Resumes an Inferno simulation from a snapshot saved beside the current model file. run checks
 * that a model is loaded, reads the available snapshots and lets the user pick a time in
 * SnapshotDlg. It then opens a modeless progress dialog and starts a worker thread. The worker
 * rebuilds the engine from the chosen snapshot and passes it to RunInferno.run, together with the
 * preferences, the model filename and the snapshot's directory.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

/** Resume an Inferno simulation from a chosen snapshot. */
public class ResumeInferno extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);
    private static final Logger LOGGER = Logger.getLogger(ResumeInferno.class.getName());
    
    /** Runs the operation */
    @Override
    public void run(MerlinApp app, MerlinData md) {

    	// Check to see if there is an existing simulation
        String filename;
        // Only the filename is read under the lock; the worker thread later uses this local copy
        // without further locking.
        try (MerlinData.ReadLock lock = md.lockRead()) {
        	filename = md.filename;
        }
        if (filename == null) {
        	JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("An existing model must first be loaded."), Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);
        	return;
        }

        // Read in the snapshot file.
        List<SnapshotReader.SnapshotInfo> snapshots = Collections.emptyList();
        // The snapshot file name is the first component returned by splitFilename plus the
        // .snapshot suffix.
        File snapshotFile = new File(FilenameManager.splitFilename(filename)[0] + ".snapshot");
        // A missing file leaves the list empty, which triggers the same warning as a file that
        // holds no snapshots.
        if (snapshotFile.exists())
        	snapshots = SnapshotReader.getSnapshots(snapshotFile);
        if (snapshots.isEmpty()) {
        	JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There are no snapshots for the current model."), Intl.intl("No Snapshots"), JOptionPane.WARNING_MESSAGE);
        	return;
        }
	    
        // Ask for snapshot time
        JFrame parent = app.getActiveFrame();
        SnapshotDlg ssdlg = new SnapshotDlg(parent, snapshots);
        if (ssdlg.doModal() != 1)
        	return;
        final SnapshotReader.SnapshotInfo snapshot = ssdlg.getSnapshot();
        
        // Show the simulation progress dialog
        final RunSimDlg dlg = new RunSimDlg(parent);
        // Modeless, so run returns while the worker writes its progress into the dialog's log.
        dlg.doModeless();
        
        // Run the simulation in a separate thread
        (new Thread(new Runnable() {
            public void run() {
                dlg.beginWaitCursor();
                dlg.setTitleFromPath(filename);
                Engine inferno;
                try {
                	// Restart inferno from the snapshot file
                	dlg.printToLog(Intl.intl("Opening simulation snapshot..."));
                	inferno = SnapshotReader.openSnapshot(snapshotFile, snapshot, true);
                }
                catch (IOException e) {
                	// Falls back to the exception's class name when it has no localized message.
                	String msg = String.format(Intl.intl("Error: Could not open snapshot:%n%s"), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName());
            		dlg.printToLog(msg);
                    TeciLogging.log(LOGGER, e);
                    return;
                }
                finally {
                	// Runs on both success and failure, so the wait cursor is always cleared after
                	// the open attempt.
                	dlg.endWaitCursor();
                }
            	
            	// Run inferno!
            	RunInferno.run(dlg, app.getPrefs(), filename, snapshotFile.getParentFile(), inferno);
            }
        })).start();
    }
    
    /**
     * Modal list of snapshot times; result 1 accepts the selection, and validateData guards that
     * choice.
     */
    private static class SnapshotDlg extends guiDialog {
		private static final long serialVersionUID = 1L;
		
		private final JList<SnapshotReader.SnapshotInfo> d_list;
		
		public SnapshotDlg(Window owner, List<SnapshotReader.SnapshotInfo> snapshots) {
			super(owner, Intl.intl("Choose Snapshot"), 9);
			
			d_list = new JList<SnapshotReader.SnapshotInfo>(theUtil.toArray(snapshots, SnapshotReader.SnapshotInfo.class));
			d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_list.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// Each entry is rendered only as its time, formatted in seconds.
					String text = String.format("%s", Global.format(((SnapshotReader.SnapshotInfo)(value)).t, SI.SECOND));
					setText(text);
					return c;
				}
			});
			d_list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A left double-click presses button 1, accepting the clicked snapshot through
					// the normal validation.
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
						getButton(1).doClick();
				}
			});
			
			JScrollPane listsp = new JScrollPane(d_list);
			
			// Select the last snapshot by default
			if (!snapshots.isEmpty()) {
				int lastix = snapshots.size() - 1;
				d_list.setSelectedIndex(lastix);
				// Scrolls so that the preselected last entry is visible when the list is long.
				d_list.scrollRectToVisible(d_list.getCellBounds(lastix, lastix));
			}

			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(new Object[] { Intl.intl("Choose the time to resume:"), 0 });
			gb.addFilledRow(listsp);
			gb.finalizeRows();
			
			setResizable(true);
		}
		
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			
			int selIndex = d_list.getSelectedIndex();
			// With no selection the dialog stays open; the message appears only when warnings are
			// requested.
			if (selIndex < 0) {
				if (showWarn)
					JOptionPane.showMessageDialog(this, Intl.intl("You must choose a time from the list."), Intl.intl("Choose a Time"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Choosing any entry but the last asks for confirmation, because later snapshots will
			// be overwritten. Without showWarn this check is skipped and the choice is accepted.
			if (selIndex < d_list.getModel().getSize() - 1 && showWarn) {
				SnapshotReader.SnapshotInfo snapshot = getSnapshot();
				int option = JOptionPane.showConfirmDialog(this,
					String.format(Intl.intl("Snapshots after t=%s will be overwritten.\nAre you sure you want to resume here?"), Global.format(snapshot.t, SI.SECOND)),
					Intl.intl("Resume Snapshot?"), JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION)
					return false;
			}
			
			return true;
		}
		
		public SnapshotReader.SnapshotInfo getSnapshot() {
			return d_list.getSelectedValue();
		}
	}
}
