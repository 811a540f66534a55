/*
 * Opens a model file. run asks the user to save pending changes, then shows a chooser that starts
 * in the last remembered open directory and passes the chosen path to open. open loads the file
 * into a separate MerlinData through openModel. Under the write lock it then breaks the undo
 * chain, replaces the current data with the loaded data, and marks a loaded backup as modified
 * with a forced save prompt. openModel drives MerlinIO with a progress-monitor callback and
 * yes/no/cancel conversion prompts, creates a backup copy, and shows load warnings later. On an
 * I/O error it can offer to open the backup instead.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.TaskProgress;

public class Open extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Open(),
			Intl.intl("&Open...,O,Open File,Open a model file"), Open.ICON);

	private static final Logger LOGGER = Logger.getLogger(Open.class.getSimpleName());

	@Override
	public void run(MerlinApp app, MerlinData md) {
		try {
			app.beginWaitCursor();
			// When this returns false the open is abandoned; the finally block still ends the wait
			// cursor.
			if (!app.promptSaveIfModified()) {
				return;
			}

			guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
					false, false, false, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_PATHFINDER });

			File fl = chooser.showOpenDialog();
			if (fl == null) {
				return;
			}

			// The chosen file's directory is stored so the next chooser starts there.
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, fl.getParent());

			open(app, md, fl.getAbsolutePath());
		} finally {
			app.endWaitCursor();
		}
	}
	
	/**
	 * Returns true only when a model was loaded and installed, and false when openModel returns
	 * null (cancelled or failed). The working directory is set from fn even if loading then fails.
	 */
	public static boolean open(MerlinApp app, MerlinData md, String fn) {
		app.setWorkingDir(fn);
		app.beginWaitCursor();

		try {
			MerlinIO io = new MerlinIO();
			MerlinData mdLoad = openModel(app.getActiveFrame(), io, md.backup, fn);
			if (mdLoad == null) {
				return false;
			}
			
			// we just opened either a model or the model's backup, so compute
			// if we have to nag the user to save with filename etc.
			boolean isBackup = md.backup.isReservedPath(mdLoad.filename);
			Save.setForceSavePrompt(isBackup);
			// The |= keeps a model that is already modified flagged, and also flags any backup, so
			// a restored backup counts as unsaved.
			mdLoad.modified |= isBackup;
			
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// loadFrom below trashes all data AND replaces it with
				// the object referenced by mdLoad's fields which we've just
				// loaded.
				Undo.insertEntry_breakChain(md);
				md.loadFrom(mdLoad);
				// The filename is copied after loadFrom; openModel set it to the path actually
				// read, which can be the backup's path.
				md.filename = mdLoad.filename;
				
				// sending an event that a new file has been opened will cause
				// the menu list of recent files to be updated.... we don't want
				// a backup file to show up on that list!
				if (!isBackup) {
					md.getEvents().added(new RecentFilesEntry(md.filename));
				} else {
					// A backup open sends a change event carrying MODEL_BACKUP_RESTORED instead.
					md.getEvents().changed(md, new Object[] { MerlinData.MODEL_BACKUP_RESTORED });
				}
				System.gc();
			}
			
			// This runs after the write lock is released and only prints to standard output.
			printImportedGeomFaceCount(md);
			return true;
		} finally {
			app.endWaitCursor();
		}
	}
	
	/**
	 * Visits geometry sources through the locator, using a box built from the locator's own bounds
	 * as the test, and sums their face primitives.
	 */
	private static void printImportedGeomFaceCount ( MerlinData md ) {
		// A one-element array lets the anonymous callback add to the count, because captured
		// locals must be effectively final.
		final int[] n = { 0 };
		AABox bounds = md.geomLocation.getLocator().getBounds();
		final Box3d finder = new Box3d(bounds);
		md.geomLocation.getLocator().find((ITest) finder, new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				// primitive type 1 counts faces
				n[0] += obj.getDisplayGeom(null).node.getNumPrims(1);
			}			
		}, 0);
		
		System.out.printf("Imported geometry contains %s FACE primitives.%n", n[0]);
	}

	/**
	 * Returns the loaded data with its filename set to the path actually read, or null on
	 * cancellation or error. On an IOException it can recurse with the backup file's path.
	 */
	private static MerlinData openModel(Component parent, MerlinIO io, ModelBackup backup, String filename) {
		try {
			// This callback is handed to MerlinIO for validation work. It runs each task under a
			// progress monitor whose cancel button reads Skip, with a popup delay of 2000.
			BiConsumer<TaskProgress, Runnable> runValidationTask = (progress, task) -> {
				guiProgressMonitor monitor = new guiProgressMonitor(MerlinApp.getApp().getMainFrame(),
						Intl.intl("Opening model..."), true, progress);
				monitor.setCancelText(Intl.intl("Skip"));
				monitor.setPopupDelay(2000);
				try {
					monitor.exec((guiProgressMonitor.PMRunnable) () -> {
						try {
							task.run();
						} catch (CancellationException e) {
							// do nothing; we just don't execute the remainder of
							// the task.
						}

					});
				} catch (ExecutionException e) {
					// An ExecutionException is only logged, so a validation failure does not abort
					// the open.
					TeciLogging.log(LOGGER, "Error running validation", e);
				}
			};

			MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
			decisions.pre104UseNewDefaults = () -> {
				String msg = Intl.intl(
						"Some occupant profile defaults have changed. Would you like to\n" +
						"use the new defaults where old defaults were used previously?\n" +
						"NOTE: The new defaults can be loaded later in the Advanced tab\n" +
						"of the profiles dialog.");
				int option = JOptionPane.showConfirmDialog(parent, msg, Intl.intl("Use New Defaults?"),
						JOptionPane.YES_NO_CANCEL_OPTION);
				// Yes maps to true and No to false. Any other result, including closing the
				// dialog, throws CancellationException.
				if (option == JOptionPane.YES_OPTION) {
					return true;
				} else if (option == JOptionPane.NO_OPTION) {
					return false;
				}else {
					throw new CancellationException();
				}				
			};
			
			decisions.pre139ConvertToSocialDistance = () -> {
				String msg = Intl.intl(
						"This model has forced separation enabled in the simulation parameters which\n" +
						"has been deprecated in favor of a per-profile social distance property.\n\n" +
						"Would you like to convert this model to use the new social distancing method?");
				
				// This uses the same three-way mapping, but the dialog is parented to the main
				// frame rather than to parent.
				Component parent2 = MerlinApp.getApp().getMainFrame();
				int option = JOptionPane.showConfirmDialog(parent2, msg,
						Intl.intl("Use New Social Distancing Method?"), JOptionPane.YES_NO_CANCEL_OPTION);
				
				if ( option == JOptionPane.YES_OPTION ) {
					return true;
				} else if ( option == JOptionPane.NO_OPTION ) {
					return false;
				} else {
					throw new CancellationException();
				}
			};
			
			MerlinIO.OpenResult result = io.openModel(parent, filename, runValidationTask, decisions);
			// The backup is attempted only after a successful load; failure shows a warning and
			// the open continues.
			if (!backup.createBackupFile(filename)) {
				JOptionPane.showMessageDialog(parent, Intl.intl("Failed to create backup on open."),
						Intl.intl("Error Creating Backup"), JOptionPane.WARNING_MESSAGE);
			}

			if ( result.warnings!=null && !result.warnings.isEmpty() ) {
				// Warnings are shown later on the event dispatch thread in a modeless dialog, so
				// returning the data is not held up.
				EventQueue.invokeLater( () -> {
					WarningDlg<?> dlg = WarningDlg.create(parent, Intl.intl("File Open Warnings"), "", result.warnings);	
					dlg.doModeless();
				});				
			}			

			result.data.filename = filename;
			return result.data;
		} catch (CancelledException e) {
			// do nothing; we just exit this method. Returns null.
		} catch ( MerlinIO.BadVersionException e) {
			// A bad version shows the error and offers no backup.
			String msg = String.format(Intl.intl("Could not open file: %s"), filename);
			guiUtil.showError(parent, Intl.intl("File Error"), msg, e);
			return null;
		} catch (IOException e1) {
			String msg = String.format(Intl.intl("Could not open file: %s"), filename);
			// For other I/O errors, if a backup file exists the user is asked whether to open it.
			// Yes reruns openModel on the backup path.
			File bakFile = backup.getBackupFile(filename);
			if (bakFile == null) {

				guiUtil.showError(parent, Intl.intl("File Error"), msg, e1);
			} else {
				msg = guiUtil.formatError(msg, e1);
				msg += "\n";
				msg += String.format(Intl.intl("Would you like to open the backup file, %s?"),
						bakFile.getAbsolutePath());
				int option = JOptionPane.showConfirmDialog(parent, msg, Intl.intl("Open Backup File?"),
						JOptionPane.YES_NO_OPTION);
				if (option == JOptionPane.YES_OPTION) {
					return openModel(parent, io, backup, bakFile.getAbsolutePath());
				}
			}
			return null;
		}finally {
			// This runs on every exit path, including the early returns above.
			System.gc();
		}
		// Reached only after a CancelledException, whose catch block falls through here.
		return null;
	}
}
