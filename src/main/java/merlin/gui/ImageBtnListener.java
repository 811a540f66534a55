/*
 * Handles an image button's request for a new image by choosing a start directory, showing a file
 * chooser filtered by the materials database, loading the chosen file and setting it on the
 * button. The single shared INSTANCE keeps the last chosen path between calls, so later choosers
 * start from it.
 */
package merlin.gui;

import java.io.File;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.material.MaterialDB;

import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.gui.materialdlg.IImageBtnListener;

public class ImageBtnListener implements IImageBtnListener
{
	static public final ImageBtnListener INSTANCE = new ImageBtnListener();

	// Keep track of last choice
	private String d_lastChoice;

	//--------------------------------------------------------------------------
	
	/** Prime image chooser with a default directory */
	public void setDefaultFile(final File dir) {
		d_lastChoice = dir.getAbsolutePath();
	}
	
	//--------------------------------------------------------------------------
	
	public boolean chooseNewImage(ImageBtn btn, String name)
	{
		final IImage imgLoc = btn.getImage();
		String startingDir = null;
		// Start directory precedence is the current image's folder, then the last choice, then the
		// open-directory preference.
		if (imgLoc != null) {
			startingDir = new File(imgLoc.getFilename()).getParent();
		}
		if (startingDir == null && d_lastChoice != null) {
			startingDir = d_lastChoice;
		} else if (startingDir == null) {
			startingDir = MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
		}
		final guiJFXFileChooser chooser = new guiJFXFileChooser(imgLoc == null ? null : imgLoc.getFilename(),
				startingDir, String.format(Intl.intl("Choose %s Image"), name), true, true, false,
				MerlinApp.getApp().getData().materials.getFileFilters());
		final File f = chooser.showOpenDialog();
		if (f == null)
			return false;

		// Recorded before loading, so the path is remembered even if the load then fails.
		d_lastChoice = f.getAbsolutePath();
		final IImage img = MaterialDB.loadImage(f.getAbsolutePath());
		// Returns false when the file cannot be loaded, leaving the button unchanged.
		if (img == null)
			return false;

		// If different from the previously selected image, save the selection
		if (img != btn.getImage()) {
			btn.setImage(img);
			btn.setModified(true);
		}

		return true;
	}
}
