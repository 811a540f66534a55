/*
 * Manager dialog for animations: a tag filter sits above the object list, an AnimationsPanel
 * serves as the editor, and there are new, import, rename and delete actions. init must run after
 * construction to bind the manager, because updateActions enables the actions only once one is
 * set. New and import share one NewObject setup, which differs only in how the creation dialog is
 * built. Rename and import run their changes as MerlinOpImpl operations through UIHook.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.EnumSet;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuintFunction;

public class AnimationsDlg
		extends ManagerDlg<Animation, ManagerDlg.IManager<Animation>> {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger
			.getLogger(AnimationsDlg.class.getSimpleName());

	private final IEditor<Animation> d_editor;
	private ManagerDlg.IManager<Animation> d_mgr;
	private TagsField d_tagSearch = new TagsField(); // search for specific
																										// tags

	public AnimationsDlg(JFrame owner, UnitSystem uSys) {
		super(owner, Intl.intl("Animations"), Animation.class);

		// tag filter above the list:
		getList().add(d_tagSearch, BorderLayout.NORTH);

		d_editor = new AnimationsPanel(owner);

		// The order of this array matters: updateActions enables entries by index 0 to 3.
		d_actions = new Action[] {
				newAction(new NewActionListener<>(newObject(
						Intl.intl("New Animation"),
						(wowner, md, title, suggestedName, clazz) -> new AnimationNewDlg(
								wowner,
								md,
								title,
								suggestedName,
								(Animation) getList().getSelectedItem())))),
				new AnimationImportAction(),
				new AnimationRenameAction(),
				new DeleteAction() };

		updateActions();
	}

	private NewObject<Animation> newObject(String actionName,
			QuintFunction<Window, MerlinData, String, String, Class<Animation>, INewDlg<Animation>> createNewDlg) {
		// Creates animations in md.animations and names them with md.animNameGen. The creation
		// step is given the option to skip making an undo entry.
		return new NewObject<>(
				Animation.class,
				md -> md.animations,
				md -> md.animNameGen,
				createNewDlg,
				(mgr, obj) -> {
					// Callback that opens a fresh modal AnimationsDlg on the given manager,
					// positioned on the given object.
					AnimationsDlg dlg = new AnimationsDlg(
							MerlinApp.getApp().getMainFrame(),
							MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), mgr, obj);
					dlg.doModal();
				},
				actionName,
				NamedMerlinObj.NAME,
				AnimationDB.class,
				md -> new Animation(),
				(md, base) -> {
					Animation clone = base.clone();
					// The copy gets new UUIDs so it does not share identifiers with its base.
					clone.generateUuids();
					return clone;
				},
				true,
				EnumSet.of(NewObject.Option.NO_UNDO)); // no undo entry
	}

	@Override
	protected boolean validateEditor(IEditor<Animation> editor,
			boolean showWarn, boolean allowModify) {
		// first validate standard editor behavior:
		// also, was the editor modified? if so we only need to validate the
		// current animation...:
		boolean modified = d_editor.isModified();
		if (!super.validateEditor(editor, showWarn, allowModify)) {
			return false;
		}
		if (modified) {
			// d_edix indexes the animation being left; only that one is checked, and only when the
			// editor was modified.
			int ix = d_edix;
			// animation we'll be leaving?
			Animation anim = (Animation) getList().getItem(ix);
			if (anim != null && !validateAnimation(anim, showWarn, allowModify))
				return false;
		}
		return true;
	}

	/**
	 * Hook for validating a single animation; currently every animation
	 * passes.
	 * 
	 * @param anim
	 *            animation to validate
	 * @param showWarn
	 *            show warnings to the user?
	 * @param allowModify
	 *            allow changes needed to correctly use this object?
	 * @return if the model passed validation
	 */
	protected boolean validateAnimation(Animation anim, boolean showWarn,
			boolean allowModify) {
		if (!showWarn)
			return true;

		return true;
	}

	public void init(MerlinData md, ManagerDlg.IManager<Animation> mgr,
			Animation init) {
		// With no requested animation and a non-empty manager, the dialog opens on the first
		// animation in sorted order.
		if (init == null && mgr.size() > 0) {
			init = (Animation) mgr.getSorted().iterator().next();
		}
		d_mgr = mgr;
		super.init(md, mgr, d_editor, d_actions);
		d_editor.init(init);
		updateActions();

		// go to correct animation in list:
		if (init != null)
			getList().select(init);

		final IManager<Animation> mgr_final = mgr;
		// Filters the manager whenever the tag field changes, then refreshes the list. A non-null
		// value keeps animations whose tags contain all the entered tags: entering {walk, loop}
		// keeps an animation tagged walk, loop, idle but drops one tagged only walk. A null value
		// clears the filter.
		d_tagSearch.addValueListener(guiFormattedFld.VAL_CHANGE, evt -> {
			if (evt.getNewValue() != null) {
				mgr_final.filter(anim -> anim.getTags()
						.containsAll((Collection<String>) evt.getNewValue()));
			} else {
				mgr_final.filter(Predicates.alwaysTrue());
			}
			getList().updateModelView(mgr_final);
		});
	}

	@Override
	public void updateActions() {
		// New and import need only a manager; rename and delete also need a selected row, meaning
		// a selected index of 0 or more.
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null);
		d_actions[2].setEnabled(
				d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[3].setEnabled(
				d_mgr != null && getList().getSelectedIx() > -1);
	}

	//
	// ACTIONS
	//

	protected class AnimationImportAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public AnimationImportAction() {
			super(Intl.intl("Import..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Stops if pending edits could not be saved first.
			if (!preSave())
				return;

			// choose the file to import here to use in the new-animation
			// dialog:
			guiJFXFileChooser chooser = new guiJFXFileChooser(null,
					MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
					null,
					false,
					false,
					false,
					new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"),
							"*.fbx", "*.md5anim"),
					FileFilters.EXT_FILTER_FBX,
					FileFilters.EXT_FILTER_MD5ANIM);

			File f = chooser.showOpenDialog();
			// A null file means the chooser was cancelled.
			if (f == null) {
				// cancelled
				return;
			}

			// and update the path:
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

			// The dialog gets the first part of the file name split by FilenameManager as its
			// suggested name, the file itself, and no suggested base.
			NewObject<Animation> newObject = newObject(
					Intl.intl("Import Animation"),
					(wowner, md, title, name, clazz) -> new AnimationNewDlg(
							wowner,
							md,
							title,
							FilenameManager.splitFilename(f.getName())[0],
							f,
							null));

			MerlinOpImpl op = new MerlinOpImpl(
					(app, md) -> newObject.add(app, md, false));
			UIHook.run(UIHook.getComponent(e),
					"ImportAnimationAction",
					op,
					0);
		}
	}

	protected class AnimationRenameAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public AnimationRenameAction() {
			super(Intl.intl("Rename..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!preSave())
				return;
			int selIx = getList().getSelectedIx();
			Animation anim = (Animation) getList().getItem(selIx);
			MerlinData md = getMerlinData();

			String oldName;
			// The old name is read under the data read lock.
			try (MerlinData.ReadLock lock = md.lockRead()) {
				oldName = anim.getSetName();
			}
			String objName = NewObject.promptForName(
					MerlinApp.getApp().getActiveFrame(),
					md,
					oldName,
					md.animations,
					Animation.class,
					Intl.intl("New Animation"),
					NamedMerlinObj.NAME,
					NewObject.FILENAME_FORMATTER);
			String name = objName;
			// Nothing happens if the prompt was cancelled (null name) or the name is unchanged.
			if (name != null && !name.equals(oldName)) {
				MerlinOpImpl op = new MerlinOpImpl((app, md_) -> {
					// Renaming replaces the stored animation with a renamed clone, inside one
					// write lock.
					Animation newAnim = anim.clone();
					newAnim.setName(name);
					try (MerlinData.WriteLock lock = md_.lockWrite()) {
						Undo.insertEntry_breakChain(md);
						try {
							md.animations.add(newAnim);
							md.animations.remove(anim);
						} catch (Exception ioe) {
							TeciLogging.log(LOGGER,
									String.format(
											"Error renaming animation from \"%s\" to \"%s\"",
											oldName,
											name),
									ioe);
						}
					}
					// The editor switches to the renamed clone because the old instance is no
					// longer in the collection.
					d_editor.init(newAnim);
					getList().updateModelView(d_mgr);
				});
				UIHook.run(AnimationsDlg.this,
						"AnimationRenameAction.actionPerformed",
						op,
						0);
			}
		}
	}
}
