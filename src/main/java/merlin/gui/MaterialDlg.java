/*
 * Lets the user create, import, edit and delete Material entries held in a MaterialDB. Each action
 * wraps its work in an AMerlinOp handed to UIHook.run. Edits happen under the MerlinData write
 * lock, after an undo entry is inserted. Errors raised inside an op are gathered in a local list
 * and reported once UIHook.run returns. The shared ImageBtnListener carries the default image
 * location from one dialog to the next, and imports update it.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

public class MaterialDlg extends AMaterialDialog<Material,MaterialDB> {

	private static final long serialVersionUID = 1L;

	public MaterialDlg(JFrame parent, MaterialDB texDB, Material init, boolean includeNull) {
		super(parent, Intl.intl("Materials"), MerlinApp.getApp().getData().getEvents(), Material.class, texDB, init, includeNull);
	}

	public void actionNew(ActionEvent e) {
		// Nothing happens when preSave reports false; no name prompt or file chooser is opened.
		if(!preSave())
			return;

		// Exceptions are caught inside the op and stored here. After UIHook.run returns, only the
		// first one is shown.
		final List<Exception> exceptions = new ArrayList<>();
		AMerlinOp op = new AMerlinOp() {
			@Override public void run(final MerlinApp app, final MerlinData md) {
				String name = JOptionPane.showInputDialog(MaterialDlg.this, Intl.intl("Enter material name:"));
				// JOptionPane returns null when the prompt is cancelled. Returning here leaves the
				// data untouched, with no lock taken and no undo entry.
				if(name==null)
					return;
	
				try(MerlinData.WriteLock L = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					// An empty name is accepted and replaced by the localized "untitled", so a
					// material never gets a blank name from this path.
					if(name.equals(""))
						name = Intl.intl("untitled");
					// Passing null gives a material with no diffuse texture. Import instead passes
					// a repeated image texture.
					MatAttrs matAttrs	= newAttrs(null);
					Material newMat = new Material(name,matAttrs);
					d_texDB.add(newMat);
					d_texDB.importToDB(newMat);
					// The new material becomes the dialog's current choice once it has been added
					// and imported into the database.
					setChoice(newMat);
				} catch(Exception ioe) {
					exceptions.add(ioe);
				}
			}
		};

		UIHook.run(UIHook.getComponent(e), Intl.intl("Create New Materials"), op, 0);

		if(!exceptions.isEmpty()) showException(exceptions.get(0), Intl.intl("Error creating material."));
	}

	public void actionImport(ActionEvent e) {
		if(!preSave())
			return;

		guiJFXFileChooser chooser = new guiJFXFileChooser(null,
		                                                      MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
		                                                      null,
		                                                      true,
		                                                      true,
		                                                      false,
		                                                      d_texDB.getFileFilters());
		List<File> texfiles = chooser.showOpenMultipleDialog();
		// A cancelled chooser (null) or an empty selection ends the action before any op runs.
		if(texfiles==null || texfiles.isEmpty())
			return;

		final List<Material> newMaterials = new ArrayList<>(texfiles.size());

		final List<Exception> exceptions = new ArrayList<>();
		AMerlinOp op = new AMerlinOp() {
			@Override public void run(final MerlinApp app, final MerlinData md) {
				File newDefaultDir = null;
				try(MerlinData.WriteLock L = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					boolean selected = false;
					for(File texFile : texfiles) {
						// Each chosen file is loaded as an image and wrapped in a texture repeated
						// over the "uvset" coordinate set. The material is named from the first
						// element of splitFilename applied to the file name.
						IImage img = ImageManager.getImage(texFile.getAbsolutePath(), 3, 0);
						String name = FilenameManager.splitFilename(texFile.getName())[0];
						Texture diffTex = Texture.repeated(img,"uvset");
						IMatAttrs matAttrs = newAttrs(diffTex);
						Material newMat	= new Material(name,matAttrs);
						d_texDB.add(newMat);
						d_texDB.importToDB(newMat);
						newMaterials.add(newMat);
						// Only the first file sets the dialog choice and the new default location.
						// Later files are just added.
						if(!selected) {
							// Select the first material, not the last!
							setChoice(newMat);
							selected = true;
							newDefaultDir = texFile;
						}
					}
				} catch(Exception ioe) {
					exceptions.add(ioe);
				}
				// This runs outside the try block, so the default location is still updated when a
				// later file fails. It is skipped only if no file was processed up to selection.
				if(newDefaultDir!=null) {
					final File dir = newDefaultDir;
					getImageBtnListener().setDefaultFile(dir);
				}
			}
		};
		UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, 0);
		if(!exceptions.isEmpty()) showException(exceptions.get(0), Intl.intl("Error importing material."));
	}

	public void actionRemoveUnused(ActionEvent e) {
		AMerlinOp op = new AMerlinOp() {
			@Override public void run(final MerlinApp app, final MerlinData md) {
				List<Material> unused = new ArrayList<>();
				Set<Material> inuse = md.getMaterialsInUse();
				// A material is removed only if it is not in md's in-use set and is local to
				// md.materials. Materials that are not local are kept even when unused.
				Predicate<Material> filter = Filters.<Material>reject(inuse).and(mat -> md.materials.isLocal(mat));
				unused = new ArrayList<>(md.materials.flatten(Material.class, filter));
				// When the filtered list is empty, a warning dialog is shown instead of calling
				// Delete.uiDelete.
				if(unused.isEmpty())
					JOptionPane.showMessageDialog(MaterialDlg.this,
					                              Intl.intl("All unused materials are stored in the global database and will not be deleted."),
					                              Intl.intl("Delete Warning"),
					                              JOptionPane.WARNING_MESSAGE);
				else Delete.uiDelete(app, md, unused, true);
			}
		};
		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
	}

	public void actionRemove(ActionEvent e) {
		// The action does nothing when no material is selected.
		if(d_choice==null) return;

		AMerlinOp op = new AMerlinOp() {
			@Override public void run(final MerlinApp app, final MerlinData md) {
				// d_choice is read when the op runs, not when the button was pressed.
				Material toRemove = d_choice;
				Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
			}
		};
		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
	}

	@Override protected void commitMaterial(final Material entry, final UnitDouble width, final UnitDouble height, final IMatAttrs previewAttrs, final Component source) {
		AMerlinOp op = new AMerlinOp() {
			@Override public void run(final MerlinApp app, final MerlinData md) {
				try(MerlinData.WriteLock L = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					entry.setSize(width, height);
					// The stored attributes are cast to MatAttrs. Every category from the preview
					// (IMatAttrs.ALL) is merged over them before they are written back.
					MatAttrs attrs = (MatAttrs)entry.getAttributes();
					attrs = attrs.mergeWith(previewAttrs, IMatAttrs.ALL);

					entry.setAttributes(attrs);

					// Notify every object that references this material
					Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
					// Each object whose references include this exact entry (identity compare) is
					// gathered. The identity set keeps each referrer once, in discovery order, so
					// each gets exactly one changedEvt.
					Dependencies.getObjReferences(md, (o)->(o==entry), (r,e)->{referencing.add(r);});
					for(IMerlinObj ref : referencing)
						ref.changedEvt();

					// The file is updated only after the size, attributes and referrer
					// notifications have succeeded. Any exception skips the rest.
					md.materials.updateFile(entry);
				} catch (final Exception exp) {
					// The error dialog is posted to the Swing event thread and anchored on the
					// component that triggered the commit.
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							guiUtil.showError(source, Intl.intl("Error"), Intl.intl("Error saving material to file."),exp);
						}
					});
				}
			}
		};
		UIHook.run(this, Intl.intl("Edit Material"), op, 0);
	}

	@Override protected ImageBtnListener getImageBtnListener() {
		// Every dialog returns the same singleton, so a default file set by one import is seen by
		// later dialogs.
		return ImageBtnListener.INSTANCE;
	}

	protected IUnitSrc getLengthUnit() {
		return UnitSystem.getType(0,false);
	}
	protected IUnitSrc getPercentageUnit() {
		return UnitSystem.getType(10,false);
	}
	protected IUnitSrc getUnitlessUnit() {
		return UnitSystem.getType(11,false);
	}
}
