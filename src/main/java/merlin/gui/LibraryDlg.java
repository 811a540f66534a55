package merlin.gui;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.theUtil;

/**
 * Manages finding and loading pre-defined library files.
 */
public class LibraryDlg extends ALibraryDlg<OccProfile>
{
	private static final long serialVersionUID = 4159924215120436555L;
	
	private static final String libExtension = "plib";
	private static final String pthExtension = "pth";
	
	private final String d_predefinedLibInstallPath;
	private final String d_predefinedLibAppDataPath;
	private static final String CUSTOM_LIB = Intl.intl("Custom");
	
	private guiComboBox d_predefinedCb;			// predefined libraries
	private String d_currentLib = "";			// currently loaded lib
	
	private List<OccProfile> d_libModel;		// what's in the lib
	private List<OccProfile> d_curModel;		// what's in current model
	
	private MerlinData d_md;
	private boolean d_readOnly;
	private Runnable d_updateMgr; // used after updating the manager with new data
	private boolean d_cbListenerListening = true; // turned off when setting lib externally
	
	public LibraryDlg(JFrame owner, MerlinData md)
	{
		this(owner, md, null);
	}
	
	/**
	 * Creates a <code>LibraryDlg</code> that can be used to view, select, load, and save
	 * occupant profiles to a library/library file.
	 * 
	 * @param owner
	 * @param md
	 * @param updateMgr Executed to update manager when model objects are changed
	 */
	public LibraryDlg(JFrame owner, MerlinData md, Runnable updateMgr)
	{
		super(owner, Intl.intl("Profile Libraries"));
		d_md = md;
		d_updateMgr = updateMgr;
		
		Collection<OccProfile> profiles = md.profiles.flatten(OccProfile.class);
		d_curModel = new ArrayList<>();
		d_curModel.addAll(profiles);
		d_libModel = new ArrayList<>();
		d_predefinedLibInstallPath = new File(MerlinApp.getApp().getInstallDir(), "lib/profiles").getPath();
		d_predefinedLibAppDataPath = new File(MerlinApp.getApp().getAppDataDir(), "profiles").getPath();
		
		loadList(d_curModel, d_modelObjs);
	}
	
	@Override
	protected void addLibPanel()
	{
		d_predefinedCb = new guiComboBox();
		d_predefinedCb.addItemListener(e -> listenToCbChanges(e));

		int row = 0;
		d_libPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(d_libPanel, d_libLbl,         0, row++, 1, 1, 0, 12, 6, 12, 2, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(d_libPanel, d_predefinedCb,   0, row++, 1, 1, 0, 12, 6, 12, 2, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(d_libPanel, d_libSP,          0, row++, 1, 1, 0, 12, 6, 12, 1, 1, 1, GridBagConstraints.WEST);
		GridBagUtil.add(d_libPanel, d_newLibBtn,      0, row++, 1, 1, 0, 12, 6, 12, 2, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(d_libPanel, d_chooseLibBtn,   0, row++, 1, 1, 0, 12, 6, 12, 2, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(d_libPanel, d_saveLibBtn,     0, row++, 1, 1, 0, 12, 6, 12, 2, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(d_libPanel, d_deleteLibObjBtn,0, row++, 1, 1, 0, 12, 6, 12, 2, 1, 0, GridBagConstraints.WEST);
	}
	
	/**
	 * Tracks changes to the library selector.  If a committed change is made,
	 * queues up some work to be performed after the selection event has fully
	 * dismissed from the display.
	 * 
	 * @param e The event passed in from the <code>ItemListener</code>
	 */
	private void listenToCbChanges(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			Runnable handleSelection = new Runnable()
			{
				// Captures the listening flag when the event fires, not when the queued task runs.
				// Programmatic selections made with listening off are therefore ignored even if
				// listening is back on by run time.
				final boolean isListening = d_cbListenerListening;
				
				@Override
				public void run()
				{
					MerlinApp.getApp().beginWaitCursor();
					String item = (String) e.getItem();
					if (isListening)
					{
						if (checkSaveNewLib())
						{
							// Reference comparison works because the combo box item is the same
							// CUSTOM_LIB instance that was added to it. An equal string from
							// elsewhere would not match.
							if (item == CUSTOM_LIB)
							{
								String curLib = MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB);
								if (curLib != null && loadLibraryModel(curLib, false))
								{
									loadList(d_libModel, d_libObjs);
								}
								else
								{
									resetSelection();
								}
							}
							else
							{
								// A predefined library is looked up by file name, first in the
								// install folder and then in the app data folder. The install copy
								// wins when both exist.
								String filePath = new File(d_predefinedLibInstallPath, item).getPath();
								if (loadLibraryModel(filePath, true))
								{
									loadList(d_libModel, d_libObjs);
								}
								else // try app data
								{
									filePath = new File(d_predefinedLibAppDataPath, item).getPath();
									if (loadLibraryModel(filePath, true))
									{
										loadList(d_libModel, d_libObjs);
									}
									else
									{
										resetSelection();
									}
								}
							}
							// Reached on both success and failure. After resetSelection the list
							// is an empty untitled library, which also counts as saved.
							d_libUnsaved = false;
						}
						else
						{
							// The user cancelled the save prompt, so the selector snaps back to
							// Custom without reloading. The unsaved library stays unsaved.
							setListening(false);
							d_predefinedCb.setSelectedItem(CUSTOM_LIB);
							d_libUnsaved = true;
							setListening(true);
						}
					}
					updateActions();
					MerlinApp.getApp().endWaitCursor();
				}
			};
			
			// Deferred so the combo box popup closes before any file loading or save prompt runs.
			EventQueue.invokeLater(handleSelection);
		}
	}
	
	/**
	 * Resets the selection in the Library ComboBox to "Custom" and
	 * clears the Library list.
	 */
	private void resetSelection()
	{
		// Listening is turned off so the programmatic selection of Custom is not handled as a user
		// choice.
		setListening(false);
		d_predefinedCb.setSelectedItem(CUSTOM_LIB);
		d_libModel = new ArrayList<>();
		loadList(d_libModel, d_libObjs);
		// This goes through setCurrentLibrary with predefined false, so it also stores the
		// untitled path as the last library preference.
		setCurrentLibrary("untitled." + libExtension, false);
		setListening(true);
	}
	
	/** Saves the current library content to a file chosen by the user. */
	public boolean saveLibrary()
	{
		File newLibFile = serialize(d_libModel);
		if (newLibFile == null)
		{
			return false;
		}
		setCurrentLibrary(newLibFile.getAbsolutePath(), false);
		d_libUnsaved = false;
		return true;
	}
	
	/**
	 * Serializes input occupant profiles to a file. Returns the File object
	 * if it succeeds, or null otherwise.
	 */
	private File serialize(List<OccProfile> profiles)
	{
		MerlinApp app = MerlinApp.getApp();
		
		guiJFXFileChooser chooser = new guiJFXFileChooser(
				d_md.getNewFilename("." + libExtension),
				MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF),
				null,
				false, false, false,
				new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Library"), "*." + libExtension));
		File f = chooser.showSaveDialog();
		
		if (f == null)
		{
			return null;			
		}
		
		MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, f.getParent());
		
		// update temp md
		MerlinData tempmd = new MerlinData(false);
		tempmd.profiles.clear();
		tempmd.profiles.addAll(profiles);
		// The current unit system is stored with the profiles, presumably so they can be read back
		// in the same units.
		tempmd.setUnitSystem(app.getUnitSystem());
		
		try (ObjectOutputStream oos = new MerlinOOS(new FileOutputStream(f)))
		{
			oos.writeObject(tempmd);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
                        e.printStackTrace();
			return null;
		}

		// okay
		return f;
	}
	
	/**
	 * Reads a list of occupant profiles from a file.
	 * If showWarnings is true, and the file can't be read (and the file isn't simply
	 * not there) then the user sees a warning message.
	 */
	@SuppressWarnings("unchecked")
	private List<OccProfile> deserialize(String filename, boolean showWarnings)
	{
		try
		{
			MerlinIO io = new MerlinIO();
			
			// The progress callback does nothing because no progress is shown for library loads.
			MerlinIO.OpenResult result = io.openModel(this, filename, (tp, task) -> {}, MerlinOIS.DM_DEFAULT);		
			
			return new ArrayList<>(result.data.profiles.flatten(OccProfile.class));
		}
		catch (FileNotFoundException e)
		{
			// no worries
		}
		catch (Exception e)
		{
			if (showWarnings)
			{
				JOptionPane.showMessageDialog(MerlinApp.getApp().getActiveFrame(),
					String.format(Intl.intl("The file \"%s\" could not be read."), filename));
			}
		}
		
		// didn't work
		return null;
	}
	
	/**
	 * Loads a new Library Model from the given filename.  If successful, the loaded
	 * model replaces the current lib model & the function returns true.  Otherwise
	 * nothing happens, and false is returned.
	 */
	public boolean loadLibraryModelFromFile(String filename, boolean showWarnings)
	{
		List<OccProfile> newLibModel = deserialize(filename, showWarnings);
		
		if (newLibModel != null)
		{
			d_libModel = newLibModel;
		}
		
		return newLibModel != null;
	}
	
	/**
	 * Loads a new Library Model from UI input.  If successful, the loaded
	 * model replaces the current lib model & the function returns true.  Otherwise
	 * nothing happens, and false is returned.
	 */
	@Override
	protected boolean loadLibraryModel()
	{
		if (!checkSaveNewLib())
			return false;
		
		guiJFXFileChooser chooser = new guiJFXFileChooser(
				null,
				MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF),
				null,
				false, false, false,
				new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Profile Library"), "*." + libExtension),
				new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Model File (Read-only)"), "*." + pthExtension));
		File f = chooser.showOpenDialog();
		if (f == null)
			return false;

		MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, f.getParent());
		// A .pth model file can be picked here. setCurrentLibrary then marks it read-only because
		// its extension is not plib.
		return loadLibraryModel(f.getAbsolutePath(), false);
	}
	
	@Override
	protected void loadLibraryUI()
	{
		// do load UI
		loadList(d_libModel, d_libObjs);
		
		// so we don't pop up checkSave
		setListening(false);
		d_predefinedCb.setSelectedItem(CUSTOM_LIB);
		setListening(true);
		d_libUnsaved = false;
	}
	
	/** Loads a new Library Model from the given file. Does NOT load the model into the GUI. */
	private boolean loadLibraryModel(String filename, boolean predefined)
	{
		try
		{
			beginWaitCursor();
			
			// Always passes true, so the predefined-folder lookups still show a warning when an
			// existing file fails to read.
			if (!loadLibraryModelFromFile(filename, true))
				return false;
			
			setCurrentLibrary(filename, predefined);
			
			// done
			return true;
		}
		finally
		{
			endWaitCursor();
		}
	}
	
	/** Sets the current library's name.*/
	private void setCurrentLibrary(String lib, boolean predefined)
	{
		d_currentLib = lib;
		File f = new File(d_currentLib);
		
		// update GUI
		d_readOnly = predefined || !FilenameManager.splitFilename(lib)[1].toLowerCase().equals(libExtension);
		if (d_readOnly && !predefined)
			JOptionPane.showMessageDialog(this,
					String.format(Intl.intl("Library %s is open for reading only."), f.getName()),
					Intl.intl("Read-only Access"),
					JOptionPane.INFORMATION_MESSAGE);
			
		String libLabel = String.format(Intl.intl("Library: %s"), f.getName());
		String fullLabel = String.format(Intl.intl("Library: %s"), f.getAbsolutePath());
		d_libLbl.setText(libLabel);
		d_libLbl.setToolTipText(fullLabel);
		
		// Only user-chosen libraries are remembered, so selecting Custom later reopens the last
		// non-predefined library.
		if (!predefined)
		{
			MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, lib);
		}
	}
	
	private void setListening(boolean listening)
	{
		d_cbListenerListening = listening;
	}
        
	@Override
	protected void saveToLibrary()
	{
		Application.getApp().beginWaitCursor();
		
		// Copies are cloned and renamed against the library contents, so the library never
		// receives the model's own instances.
		if (!copyListSelection(d_modelObjs, d_libObjs, d_libModel).isEmpty())
		{
			d_libUnsaved = true;
		}

		Application.getApp().endWaitCursor();
	}
	
	@Override
	protected void loadFromLibrary()
	{
		Application.getApp().beginWaitCursor();
		
		// Add any profiles
		List<OccProfile> added = copyListSelection(d_libObjs, d_modelObjs, d_curModel);
		
		if (!added.isEmpty())
		{
			d_md.pauseUpdates();
			Undo.begin(Intl.intl("New Profile"));
			
			// Inserts at the end of the flattened profile list.
			AddObject.add(d_md, d_md.profiles, d_md.profiles.flatten().size(), added);

			// Add any polygon vehicle shapes
			for (OccProfile prof : added)
			{
				OccProfile.OccShape occShape = prof.getProperty(OccProfile.PROP_SHAPE);
				// Each polygon shape is cloned and renamed to be unique among existing vehicle
				// shapes. The profile is then pointed at the clone, so a library profile never
				// shares a shape object with the model.
				if (occShape.type.equals(VehicleShape.ShapeType.POLYGON))
				{
					VehicleShape vs = occShape.vehicleShape;
					String newName = getNewName(vs, d_md.vehicleShapes.flatten(VehicleShape.class));
					
					VehicleShape newVs = vs.clone();
					if (!newName.equals(vs.getName()))
					{
						newVs.setName(newName);
					}
					
					occShape = occShape.modifyVehicleShape(newVs);
					prof.setProperty(OccProfile.PROP_SHAPE, occShape);
					
					AddObject.add(d_md, d_md.vehicleShapes, d_md.vehicleShapes.flatten().size(), newVs);
				}
			}

			Undo.end(d_md);
			d_md.resumeUpdates();
		}
		Application.getApp().endWaitCursor();
	}

	/**
	 * Creates a new Library.  If the current model is NOT saved, the user is queried.
	 * Default lib file name is "untitled.plib"
	 */
	public void createLibrary()
	{
		if (!checkSaveNewLib())
			return;
		
		// Make new libModel
		d_libModel = new ArrayList<>();
		d_libUnsaved = true;
		
		// Set the file name
		setCurrentLibrary("untitled." + libExtension, false);
		
		// reset UI controls
		setListening(false);
		d_predefinedCb.setSelectedItem(CUSTOM_LIB);
		setListening(true);
		loadList(d_libModel, d_libObjs);
	}
	
	/** Copies the selected objects into the target list, renaming duplicates. */
	public List<OccProfile> copyListSelection(JList<OccProfile> jlistBeingCopied, JList<OccProfile> jlistCopiedTo, List<OccProfile> containerCopiedTo)
	{
		List<OccProfile> objsToCopy = jlistBeingCopied.getSelectedValuesList();
		
		if (objsToCopy.isEmpty())
		{
			return Collections.emptyList();
		}
		
		// Clone objects and set new names (map preserves ordering)
		Map<OccProfile, OccProfile> replacements = new LinkedHashMap<>();
		
		for (OccProfile prof : objsToCopy)
		{
			// Names are checked only against the target container, not against other items in the
			// same selection. Two selected items with equal names can end up with the same name.
			String newName = getNewName(prof, containerCopiedTo);
			
			OccProfile newProf = prof.clone();
			if (!newName.equals(prof.getName()))
			{
				newProf.setName(newName);
			}
			
			replacements.put(prof, newProf);
		}
		
		for (OccProfile prof : replacements.keySet())
		{
			// Swaps each original for its clone in place, so the returned list keeps the selection
			// order but holds only clones.
			int replIndex = objsToCopy.indexOf(prof);
			objsToCopy.remove(replIndex);
			objsToCopy.add(replIndex, replacements.get(prof));
		}

		containerCopiedTo.addAll(objsToCopy);
		loadList(containerCopiedTo, jlistCopiedTo);
		
		return objsToCopy;
	}

	private String getNewName(INamed namedObj, Collection<? extends INamed> containerCopiedTo)
	{
		String baseName = namedObj.getName();
		String newName = baseName;
		int i = 1;

		// make sure it's unique
		boolean alreadyExists = false;
		do
		{
			alreadyExists = false;
			for (INamed o : containerCopiedTo)
			{
				if (o.getName().equals(newName))
				{
					alreadyExists = true;
					break;
				}
			}
			if (alreadyExists)
			{
				// The suffix counts up until the name is free. For example, with "A" and "A (1)"
				// taken, "A" becomes "A (2)".
				newName = baseName + " (" + i++ + ")";
			}
		}
		while (alreadyExists);
		
		return newName;
	}

	/** loads a list of objects into a JList */
	private void loadList(List<OccProfile> from, JList<OccProfile> to)
	{
		to.setListData(theUtil.toArray(from, OccProfile.class));
	}
	
	@Override
	protected void decorateCells(ALibraryDlg.ManagerRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		guiUtil.decorateCellRenderer(d_md, list::repaint, value, r, isSelected, cellHasFocus);
		
		OccProfile obj = (OccProfile) value;
		r.setText(obj.getName());
	}
	
	@Override
	protected void deleteModObjs()
	{
		final List<OccProfile> objs = d_modelObjs.getSelectedValuesList();
		
		// run the deletion routine
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				// Deletes through the data model, then rebuilds d_curModel from it, because Delete
				// may remove more or fewer objects than were selected.
				Delete.uiDelete(MerlinApp.getApp(), md, new HashSet<>(objs), true);
				d_curModel.clear();
				d_curModel.addAll(d_md.profiles.flatten(OccProfile.class));
				loadList(d_curModel, d_modelObjs);
				if (d_updateMgr != null)
					d_updateMgr.run();
			}
		};
		
		// Runs the deletion through the UI hook rather than calling it directly.
		UIHook.run(this, "LibraryDlg.DeleteAction.actionPerformed", op, 0);
	}
	
	@Override
	protected void deleteLibObjs()
	{
		if (deleteObjs(d_libObjs, d_libModel))
		{
			d_libUnsaved = true;
		}
	}

	private boolean deleteObjs(JList<OccProfile> jlist, List<OccProfile> domain)
	{
		List<OccProfile> objs = jlist.getSelectedValuesList();
		
		// Q: should deletion from model also delete from parent objects?
		// ie. if a vehicle shape is deleted in the model, should occupants that use it 
		// be deleted from the model as well?
		
		if (objs.isEmpty())
		{
			return false;
		}
		
		// removeAll matches by equals, so any other entries equal to a selected one are removed
		// too.
		domain.removeAll(objs);
		loadList(domain, jlist);
		
		return true;
	}
	
	/**
	 * Overrides method in superclass to query user for save on exit.  If the model isn't saved,
	 * a dialog will be raised asking the user if they wants to save, discard, or cancel.
	 */
	@Override
        public void setVisible(boolean visible)
	{
		if (!visible)
		{
			// Hiding is cancelled when the user cancels the save prompt, and the dialog stays
			// open.
			if (!checkSaveNewLib())
				return;
		}
		else
		{
			// Runs on every show, so the combo box is filled again each time the dialog is made
			// visible.
			init();
		}
		super.setVisible(visible);
	}
	
	/** Performs post-creation and pre-visible initialization */
	private void init()
	{
		MerlinApp.getApp().beginWaitCursor();
		loadPredefinedLibraries();
		MerlinApp.getApp().endWaitCursor();
	}
	
	private void loadPredefinedLibraries()
	{
		File[] installFolderFiles = new File(d_predefinedLibInstallPath).listFiles();
		File[] appDataFiles = new File(d_predefinedLibAppDataPath).listFiles();
		
		Consumer<File[]> processFiles = f -> { 
			// listFiles returns null when the folder is missing or unreadable, so that folder is
			// simply skipped.
			if (f == null)
				return;
			
			for(File file : f)
			{
				// This is a suffix match without a dot and is case-sensitive. "x.PLIB" is skipped,
				// but a name ending in "plib" with no dot is listed. A file in both folders is
				// listed twice.
				if (file.isFile() && file.getName().endsWith(libExtension))
				{
					d_predefinedCb.add(file.getName());
				}
			}
		};
		
		d_predefinedCb.removeAllItems();
		processFiles.accept(installFolderFiles);
		processFiles.accept(appDataFiles);
		
		// Custom goes last and is selected at the start. Since listening is on, this selection
		// goes through listenToCbChanges and reloads the last custom library.
		d_predefinedCb.add(CUSTOM_LIB);
		d_predefinedCb.setSelectedItem(CUSTOM_LIB);
	}
}
