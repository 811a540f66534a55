/*
 * Runs the Import menu action. It gathers file filters from every registered importer, asks for a
 * file, and picks the first importer whose filters list the file's extension. It then reuses or
 * creates options cached per importer and extension, and shows the wizard. open reads the file
 * under a read lock, then applies geometry, materials and extra objects under a write lock as one
 * undo step. Cached options live across runs and receive model events through update.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class Import extends AMerlinOp implements IEventObserver {
	/**
	 * True in dev builds or when the import.trajectory system property is set; it only gates
	 * registering the trajectory importer.
	 */
	public static final boolean TRAJECTORY = Application.isDev() || theUtil.testSystemProp("import.trajectory");
	/**
	 * Event key sent to the model's events after an import that added something.
	 */
	public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Import16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Import(), Intl.intl("&Import...,-,Import File,Import File"), ICON);

	/**
	 * Order matters: run takes the first importer whose filter lists the extension, so earlier
	 * registrations win when filters overlap.
	 */
	private static final List<IImporter> s_importers = new ArrayList<IImporter>();
	/**
	 * Options are kept per importer and extension, so choices made in one wizard come back on the
	 * next import of that type; this class only ever adds entries.
	 */
	private static final Map<Pair<IImporter, String>, ImportOptions> s_cachedOptions = new HashMap<Pair<IImporter, String>, ImportOptions>();

	static {
		registerImporter(new ImportPSM());
		registerImporter(new ImportCAD());
		registerImporter(new ImportCSV());
		if (TRAJECTORY)
			registerImporter(new ImportTraj());
	}

	public static void registerImporter(IImporter importer) {
		s_importers.add(importer);
	}

	/**
	 * The observer is attached only if app data exists when the instance is built; otherwise
	 * update is never called from that events object.
	 */
	private Import() {
		MerlinData md = MerlinApp.getAppData();
		if (md != null)
			md.getEvents().addObserver(this);
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getAppData();
		if (md == null)
			return;
		for (Map.Entry<Pair<IImporter, String>, ImportOptions> entry: s_cachedOptions.entrySet())
			entry.getKey().v1.update(md, events, entry.getValue());
	}

	@Override
	public void run(MerlinApp app, MerlinData mdd) {
		// prompt for filename
		List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
		for (IImporter importer: s_importers)
			filters.addAll(Arrays.asList(importer.getFileFilters()));

		guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false, filters);
		File f = chooser.showOpenDialog();
		if (f == null)
			return;
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

		String ext = FilenameManager.getExtension(f.getAbsolutePath());
		// A file with no extension can't be matched to any importer's filter.
		if (ext.isEmpty()) {
			String msg = Intl.intl("Could not determine file type.");
			guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
			return;
		}

		// first importer whose filters accept the extension
		IImporter importer = null;
		findImporter:
		for (IImporter imp: s_importers) {
			for (FileChooser.ExtensionFilter filt: imp.getFileFilters()) {
				if (filt.getExtensions().contains("*." + ext)) {
					importer = imp;
					break findImporter;
				}
			}
		}
		// If no importer claims the extension, the action ends without a message when assertions
		// are off.
		assert importer != null;
		if (importer == null)
			return;

		// do wizard
		ImportOptions options = null;
		app.beginWaitCursor();
		try {
			options = s_cachedOptions.get(new Pair<>(importer, ext));
			if (options == null) {
				// initialize options
				options = new ImportOptions(mdd);
				importer.initDefaultOptions(mdd, ext, options);
				s_cachedOptions.put(new Pair<IImporter, String>(importer, ext), options);
			}

			// reset options from file
			try {
				// Per-file state is refreshed on every run, even with cached options; if the file
				// can't be read the run stops, and the finally block still cleans up.
				options.reset(f);
			} catch (IOException e) {
				showError(app, f.getAbsolutePath(), e);
				return;
			}

			// A fresh warning report on each run keeps earlier warnings out; importers add to it
			// during read, and it is checked after open.
			options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0));
			AWizardCard<IPropertySet> firstCard = importer.getCard(options);
			// When a new model is allowed, WhereCard becomes the first page ahead of the
			// importer's card. Otherwise NEW_MODEL is forced false, so open never replaces the
			// model.
			if (importer.getAllowNewFile(mdd, ext, options))
				firstCard = new WhereCard(firstCard, f);
			else
				options.set(ImportOptions.NEW_MODEL, false);

			// show dialog only if there are cards
			if (firstCard != null) {
				WizardDlg<ImportOptions> wizard = new WizardDlg<ImportOptions>(app.getActiveFrame(), Intl.intl("Import"), String.format(Intl.intl("Import %s"), f.getName()), firstCard);
				wizard.init(options);
				// Any dialog result other than 1 is treated as cancel and imports nothing.
				if (wizard.doModal() != 1)
					return;
			}

			// do import
			open(app, mdd, f.getPath(), importer, options);

			// show warnings
			WarningReport warningReport = options.get(CadImportUI.WARNINGS);
			if (!warningReport.isEmpty())
				new WarningDlg(app.getActiveFrame(), Intl.intl("Import Warning"), Intl.intl("Problem importing model."), options.get(CadImportUI.WARNINGS)).doModal();
		} finally {
			// cleanup
			if (options != null)
				options.cleanup();
			// Runs on every exit after the wait cursor starts, including the early returns above.
			importer.cleanup(options);
			app.endWaitCursor();
		}
	}

	/**
	 * Returns false when the user declines to save or an error is shown. It returns true on
	 * success, on an import with nothing to add, and on cancel.
	 */
	public static boolean open(MerlinApp app, MerlinData mdd, String fn, IImporter importer, ImportOptions options) {
		app.beginWaitCursor();
		try {
			// Asking before the read means declining leaves the model and options untouched.
			if (options.get(ImportOptions.NEW_MODEL).booleanValue() && !app.promptSaveIfModified())
				return false;

			// do actual read (no modification to data)
			IImporter.Result result;
			try (MerlinData.ReadLock lock = mdd.lockRead()) {
				result = importer.read(app, fn, options);
			}

			// finish up file read
			result.root.prune();
			if (result.root.isEmpty() && result.additionalObjs.isEmpty())
				return true;

			// get used materials for undo processing
			Set<Material> usedMats = new IdentityHashSet<Material>();
			ImportUtil.getUsedMaterials(result.root.flatten(ImportedGeom.class), usedMats);
			// Only materials the cache newly added and that imported geometry uses are inserted.
			// If the cache added A, B and C and the geometry uses B and an existing D, just B is
			// added. The linked set keeps the cache's order.
			Set<Material> newUsedMats = new LinkedIdentityHashSet<Material>(options.get(ImportOptions.MAT_CACHE).get().getAddedMaterials());
			newUsedMats.retainAll(usedMats);

			// long-term modification
			try (MerlinData.WriteLock lock = mdd.lockWrite()) {
				Undo.begin(Intl.intl("Import"));
				// The new model is made inside the same lock and undo group, so undo reverts it
				// together with the import.
				if (options.get(ImportOptions.NEW_MODEL).booleanValue())
					New.newModel(app, mdd);

				if (!newUsedMats.isEmpty()) {
					// Each insertion is preceded by an undo entry that deletes it on undo.
					Undo.insertUndoEntry_delete(mdd, mdd.materials, newUsedMats);
					mdd.materials.addAll(newUsedMats);
				}

				if (!result.root.isEmpty()) {
					Undo.insertUndoEntry_delete(mdd, mdd.sceneGeom, result.root);
					mdd.sceneGeom.add(result.root);
				}

				Collection<ICompElement> newSelection = new ArrayList<>();
				for (Pair<Composite<?>, ICompElement> additionalObj: result.additionalObjs) {
					Undo.insertUndoEntry_delete(mdd, additionalObj.v1, additionalObj.v2);
					additionalObj.v1.add(additionalObj.v2);
					newSelection.add(additionalObj.v2);
				}
				if (!newSelection.isEmpty()) {
					// The old selection is recorded before it is replaced by the added objects.
					Undo.insertUndoEntry_restoreSelection(mdd);
					mdd.selection.set(newSelection);
				}

				// notify of new stuff
				mdd.getEvents().changed(mdd, MODEL_IMPORTED);
				mdd.getEvents().changed(mdd, ModelView.EVT_RESET_CAMERAS);
				Undo.end(mdd);
			}
		} catch (CancelledException e) {
			// cancelled: treated as success
		} catch (Exception e) {
			showError(app, fn, e);
			return false;
		} finally {
			app.endWaitCursor();
		}

		// Reached only after a completed apply or a cancel.
		System.gc();

		return true;
	}

	private static void showError(MerlinApp app, String fn, Exception e) {
		String msg = String.format(Intl.intl("Error importing %s."), fn);
		guiUtil.showError(app, Intl.intl("Import Error"), msg, e);
	}

	/**
	 * First wizard page: asks whether to import into a new or the current model, writes the answer
	 * to NEW_MODEL and then leads to the importer's card.
	 */
	private static class WhereCard extends AWizardCard<IPropertySet> {
		private static final long serialVersionUID = -7470489699676283058L;

		private final AWizardCard<IPropertySet> d_nextCard;
		private final guiRadioButton d_newModel;
		private final guiRadioButton d_currModel;

		public WhereCard(AWizardCard<IPropertySet> nextCard, File f) {
			super(Intl.intl("Import Location"));
			d_nextCard = nextCard;

			d_newModel = new guiRadioButton(Intl.intl("Into a new model"));
			d_currModel = new guiRadioButton(Intl.intl("Into the current model"));
			// The group makes the two buttons mutually exclusive.
			new guiButtonGroup(d_newModel, d_currModel);

			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(Intl.intl("Where should the data be imported?"));
			gb.addIdentRow(d_newModel);
			gb.addIdentRow(d_currModel);
			gb.finalizeRows();
		}

		@Override
		public Dimension getMaxCardSize() {
			return getMaxSizeThisOrNext();
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action) {
			switch (action) {
				case 0: return true;
				case 1: return d_nextCard != null;
				case 4: return d_nextCard == null;
				default: return false;
			}
		}

		@Override
		public void initFrom(IPropertySet data) {
			// Preselects the cached choice, so exactly one button starts selected.
			if (data.get(ImportOptions.NEW_MODEL).booleanValue())
				d_newModel.setSelected(true);
			else
				d_currModel.setSelected(true);
		}

		@Override
		public void saveTo(IPropertySet data) {
			// Only the new-model button is read; selecting the current model stores false.
			data.set(ImportOptions.NEW_MODEL, d_newModel.isSelected());
		}

		@Override
		public AWizardCard<?> getNext() {
			return d_nextCard;
		}

		@Override
		public void cancel() {}
	}
}
