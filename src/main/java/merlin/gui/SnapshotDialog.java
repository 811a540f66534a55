/*
 * Lets the user pick an output image path and a pixel size, then renders the model view to that
 * file through its screenshot generator. The constructor creates every field first, then
 * setInitialProperties fills them from saved preferences and wires the listeners, then buildPanel
 * lays out the file and size rows. setInitialProperties reads the filter fields, so it must run
 * after they exist. The last saved PyroSim choice sets the size limits and the file types offered.
 * When doModal returns 1, takeShot sizes the generator, writes the file and saves the path, size
 * and choice for the next time the dialog opens.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.ValueRange;

/**
 * A dialog for setting the properties of the image to output. To use this dialog, pass in an owner
 * frame and a view. The dialog takes as input a file name, a size (in pixels) and whether to use
 * POV or just take a screen shot. When OK is pressed, the screen shot is written to the chosen file
 * and the settings are saved in the preferences.
 */
public class SnapshotDialog extends guiDialog
{
    private static final long serialVersionUID = 8572283065869303522L;

    /**
     * View being captured: its screenshot generator gives the size limit and writes the file, and
     * its render component gives the window size.
     */
    private final ModelView d_mv;
    
	private final JRadioButton d_snapshotButton;
	private final JRadioButton d_povrayButton;
	private final JCheckBox d_antiAlias;
	private final JCheckBox d_shadows;
	private final JCheckBox d_povFile;
	private final TitleSeparator d_exportTypeTitle;
	/**
	 * Filled only in setInitialProperties, from the saved PyroSim choice, so switching radio
	 * buttons later does not change the file types offered.
	 */
	private final List<FileChooser.ExtensionFilter> d_fileFilterList;//format extensions offered by the file chooser
	private final guiPanel d_dlgPanel;
	/**
	 * Not editable, so it changes only through the chooser, the saved preference or the
	 * .ppm-to-.png rename in the PyroSim listener.
	 */
	private final guiTextField d_filenameField; // absolute path to output image
	private final JButton d_filenameButton; // brings up file chooser, sets d_filenameField
	private final guiIntField d_widthField;
	private final guiIntField d_heightField;
	private final JButton d_useWindowSizeButton;

	/**
	 * These filters are not final because setInitialProperties swaps the JPEG and TIFF ones for
	 * versions that accept more extensions.
	 */
	private FileChooser.ExtensionFilter d_filterJpeg;
	private FileChooser.ExtensionFilter d_filterPng;
	private FileChooser.ExtensionFilter d_filterBmp;
	private FileChooser.ExtensionFilter d_filterTiff;
	private FileChooser.ExtensionFilter d_filterTarga;
	private FileChooser.ExtensionFilter d_filterGif;
	private FileChooser.ExtensionFilter d_filterPpm;//to account for POV-Ray
	
	public SnapshotDialog(JFrame owner, ModelView mv)
	{
        super(owner, Intl.intl("Snapshot Properties"), 9);
        
        d_mv = mv;
        
        // The content pane of the base dialog uses GridBagLayout, and buildPanel adds the file and
        // size rows to it.
        d_dlgPanel = super.getDialogPane();
        d_dlgPanel.setLayout(new GridBagLayout());
        
        d_filenameField = new guiTextField("");
        d_filenameButton = new JButton(Intl.intl("Browse") + "...");
        d_snapshotButton = new JRadioButton(Intl.intl("PyroSim"));
        d_povrayButton = new JRadioButton(Intl.intl("POV-Ray"));
        d_antiAlias = new JCheckBox(Intl.intl("Anti-alias"));
        d_shadows = new JCheckBox(Intl.intl("Shadows"));
        d_povFile = new JCheckBox(Intl.intl("Export POV File"));
        d_exportTypeTitle = new TitleSeparator(Intl.intl("Render Program"));
        d_fileFilterList = new ArrayList<FileChooser.ExtensionFilter>();
        d_widthField = new guiIntField();
        d_heightField = new guiIntField();
        d_useWindowSizeButton = new JButton(Intl.intl("Use window size"));
        // The filters must exist before setInitialProperties runs, because that method adds them
        // to d_fileFilterList.
        d_filterJpeg = new FileChooser.ExtensionFilter("JPEG", "*.jpg");
        d_filterPng = new FileChooser.ExtensionFilter("PNG", "*.png");
        d_filterBmp   = new FileChooser.ExtensionFilter("BMP", "*.bmp");
        d_filterTiff  = new FileChooser.ExtensionFilter("TIFF", "*.tif");
        d_filterTarga = new FileChooser.ExtensionFilter("TARGA", "*.tga", "*.targa");
        d_filterGif = new FileChooser.ExtensionFilter("GIF", "*.gif");
        d_filterPpm = new FileChooser.ExtensionFilter("PPM", "*.ppm");//file filter for POV-Ray
        
        // Must run after every field above is assigned, since it reads and configures them and
        // registers the size and radio listeners.
        setInitialProperties();
        
        d_filenameButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	// The chooser opens on the file name and folder already in the field, so it starts
            	// from the last saved or default path.
            	File currentFile = new File(d_filenameField.getText());
            	guiJFXFileChooser chooser = new guiJFXFileChooser(currentFile.getName(), currentFile.getAbsolutePath(),
            			null, true, true, false, d_fileFilterList);//starts at the current file name and path
            	File f = chooser.showSaveDialog();
            	// A null result means the chooser was cancelled, and the current path stays in the
            	// field.
            	if (f == null) return;
                String file = f.getAbsolutePath();
                d_filenameField.setText(file);
                // The 200-pixel field can cut off a long path, so the tooltip shows the full text.
                d_filenameField.setToolTipText(file);
            }
        });
        
        buildPanel();
	}
	
	
	   @Override
	   public int doModal()
	   {
	       int result = super.doModal();
	       // Only a result of 1 produces output; any other result returns without writing a file
	       // or saving preferences.
	       if (result == 1)
	       {
	           MerlinApp.getApp().beginWaitCursor();
	           // The PyroSim radio button selects takeShot; otherwise runPOV is called instead.
	           if (d_snapshotButton.isSelected())
	               takeShot();
	           else
	               runPOV();
	           MerlinApp.getApp().endWaitCursor();
	           
	       }
	       return result;
	   }
	
    /**
     * Builds the file row (label, path, Browse) and the size row (width x height and the
     * window-size button) as separate GridBag panels.
     */
    private void buildPanel()
    {
        // Create local components
        guiLabel filenameL = new guiLabel(Intl.intl("File") + ":");
        guiLabel sizeL = new guiLabel(Intl.intl("Size") + ":");
        guiLabel pyroSimL = new guiLabel(Intl.intl("(fast, medium quality)"));
        guiLabel povrayL  = new guiLabel(Intl.intl("(slow, high quality)"));
        guiLabel x = new guiLabel("x");

        guiPanel filenamePanel = new guiPanel(new GridBagLayout());
        int row = 0;

        GridBagUtil.add(filenamePanel, filenameL, 0, row, 1, 1, 0, 0, 0, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(filenamePanel, d_filenameField, 1, row, 1, 1, 0, 0, 0, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(filenamePanel, d_filenameButton, 2, row, 1, 1, 0, 0, 0, 0, 0, 0d, 0d, GridBagConstraints.WEST);

        guiPanel sizePanel = new guiPanel(new GridBagLayout());
        row=0;
        ++row;

        GridBagUtil.add(sizePanel, sizeL, 0, row, 1, 1, 0, 0, 0, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_widthField, 1, row, 1, 1, 0, 0, 0, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, x, 2, row, 1, 1, 0, 0, 0, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_heightField, 3, row, 1, 1, 0, 0, 0, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_useWindowSizeButton, 4, row, 1, 1, 0, 0, 0, 0, 0, 0d, 0d, GridBagConstraints.WEST);

        guiPanel progPanel = new guiPanel(new GridBagLayout());

        row=0;
        GridBagUtil.add(progPanel, d_exportTypeTitle, 0, row, 2, 1, 0, 0, 6, 0, 2, 1.0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, d_snapshotButton, 0, ++row, 1, 1, 0, 12, 2, 0, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, pyroSimL,         1, row, 1, 1, 0, 6, 2, 0, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, d_povrayButton,   0, ++row, 1, 1, 0, 12, 2, 0, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, povrayL,          1, row, 1, 1, 0, 6, 2, 0, 0, 0d, 0d, GridBagConstraints.WEST);

        guiPanel povPanel = new guiPanel(new GridBagLayout());
        row = 0;
        GridBagUtil.add(povPanel, d_antiAlias,       0, row, 1, 1, 0, 24, 6, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(povPanel, d_shadows,         1, row, 1, 1, 0, 0, 6, 6, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(povPanel, d_povFile,         2, row, 1, 1, 0, 0, 6, 0, 0, 0d, 0d, GridBagConstraints.WEST);

        row = 0;
        // The pre-increment puts the file panel at grid row 1 and the size panel at row 2, so the
        // file row sits above the size row.
        GridBagUtil.add(d_dlgPanel, filenamePanel, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPanel, sizePanel, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0d, 0d, GridBagConstraints.WEST);
 
   }
	
	private void setInitialProperties()
	{
        MerlinApp app = MerlinApp.getApp();
        Dimension d = d_filenameField.getPreferredSize();
        int height = d.height;
        // Keeps the field's natural height but fixes its preferred width at 200 pixels.
        d_filenameField.setPreferredSize(new Dimension(200, height));
        d_filenameField.setEditable(false);
        String f = MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
        
        // Picks the path in priority order: a non-empty saved absolute path, then snapshot.png in
        // the OPEN_DIR_PREF location, then snapshot.png in the install directory.
        String absFile = app.getPrefs().getString(MerlinPrefs.LastScreenShotAbsoluteProp);
        if (!absFile.equals("")) {
        	d_filenameField.setText(absFile);
        }else if (f != null)
		{
			d_filenameField.setText(new File(f, "snapshot.png").getPath());
		} else
		{
			f = Application.getApp().getInstallDir();
			d_filenameField.setText(new File(f, "snapshot.png").getPath());
		}
		d_filenameField.setToolTipText(d_filenameField.getText());
		
        // When PyroSim was the last choice, width and height are limited to the generator's
        // maximum size; otherwise the upper limit is 5000000.
        if (app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton))
        {
        	Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
        	d_widthField.setValueRange((ValueRange) IntVR.between(1, maxSize.width, true, true));
        	d_heightField.setValueRange((ValueRange) IntVR.between(1, maxSize.height, true, true));
        }else
        {
        	d_widthField.setValueRange((ValueRange) IntVR.between(1, 5000000, true, true));
        	d_heightField.setValueRange((ValueRange) IntVR.between(1, 5000000, true, true));
        }        
		d_widthField.setColumns(5);
		d_heightField.setColumns(5);
		// Sets the current window size first, so if reading a saved size throws
		// NumberFormatException the fields still hold the window size.
		fillSizeFromView();

		try
		{
	        int ssWidth  = app.getPrefs().getInt(MerlinPrefs.LastScreenShotWidth); 
	        int ssHeight = app.getPrefs().getInt(MerlinPrefs.LastScreenShotHeight);
	        d_widthField.setValue(ssWidth);
	        d_heightField.setValue(ssHeight);
		} catch (NumberFormatException e1)
		{
		}
		
		// Copies the current render component size into the fields again on demand.
		d_useWindowSizeButton.addActionListener(new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
                fillSizeFromView();
            }
		});
		
	    // The same saved flag selects the radio button and enables the three POV options only when
	    // POV-Ray is selected.
	    boolean pyroButton = app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton);
        d_snapshotButton.setSelected(pyroButton);
        d_povrayButton.setSelected(!pyroButton);
	
        d_antiAlias.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotAntiAlias));
        d_antiAlias.setEnabled(!pyroButton);
        d_shadows.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotShadows));
        d_shadows.setEnabled(!pyroButton);
        d_povFile.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotPOVFile));
        d_povFile.setEnabled(!pyroButton);
        
        // With PyroSim saved, the list becomes BMP, the wider JPEG, the wider TIFF, then PNG and
        // TARGA; otherwise it holds only PNG and TARGA.
        if (pyroButton){
        	d_filterJpeg = new FileChooser.ExtensionFilter("JPEG", "*.jpg", "*.jif", "*.jpeg", "*.jpe");
        	d_filterTiff = new FileChooser.ExtensionFilter("TIFF", "*.tif", "*.tiff");
        	d_fileFilterList.add(d_filterBmp);
        	d_fileFilterList.add(d_filterJpeg);
        	d_fileFilterList.add(d_filterTiff);
        }else{
        	
        	d_fileFilterList.remove(d_filterPpm);
        }
        d_fileFilterList.add(d_filterPng);//always added
        d_fileFilterList.add(d_filterTarga);//always added
        
        // Grouping the radio buttons makes selecting one deselect the other.
        ButtonGroup group = new ButtonGroup();
        group.add(d_snapshotButton);
        group.add(d_povrayButton);
    	        
        // Switching to PyroSim turns off the POV options and limits the size range to the
        // generator maximum; the range is not widened again when POV-Ray is chosen.
        d_snapshotButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	d_antiAlias.setEnabled(false);
            	d_shadows.setEnabled(false);
            	d_povFile.setEnabled(false);
            	Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
            	d_widthField.setValueRange((ValueRange) IntVR.between(1, maxSize.width, true, true));
            	d_heightField.setValueRange((ValueRange) IntVR.between(1, maxSize.height, true, true));
            	// For example, "shot.ppm" becomes "shot.png", because the list offered for screen
            	// shots has no PPM type.
            	if(d_filenameField.getText().endsWith(".ppm")){
            		d_filenameField.setText(d_filenameField.getText().replace(".ppm", ".png"));//switch POV output to a format the screen shot supports
            	}
            }
        });
	}
	
	/**
	 * Uses the render component's current pixel size, so it reflects the window as it is when
	 * called.
	 */
	private void fillSizeFromView()
	{
		d_widthField.setValue(d_mv.getRenderComp().getWidth());
		d_heightField.setValue(d_mv.getRenderComp().getHeight());
	}
	
	private void runPOV()
	{
	}
	
	private boolean takeShot()
	{	
		String file = d_filenameField.getText();
		// Needs a dot somewhere in the path; without one the error is shown, false is returned,
		// and nothing is written or saved.
		int dotIndex = file.lastIndexOf(".");
		if (dotIndex < 0)
		{
			JOptionPane.showMessageDialog(d_dlgPanel, "Enter a file name.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// The generator is resized to the dialog's width and height before writing, so the file
		// has exactly those pixel dimensions.
		d_mv.getScreenshotGenerator().setSize((Integer)d_widthField.getValue(), (Integer)d_heightField.getValue());
		d_mv.getScreenshotGenerator().writeFile(file);
            MerlinApp app = MerlinApp.getApp();
            TeciProps prefs = app.getPrefs();
				MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, new File(file).getAbsolutePath());
			// These saved values are the ones setInitialProperties reads to restore the path, size
			// and PyroSim choice the next time the dialog opens.
			prefs.set(MerlinPrefs.LastScreenShotAbsoluteProp, file);
			prefs.set(MerlinPrefs.LastScreenShotWidth, (Integer)d_widthField.getValue());
			prefs.set(MerlinPrefs.LastScreenShotHeight, (Integer)d_heightField.getValue());
            prefs.set(MerlinPrefs.LastScreenShotPyroButton, true);
            d_mv.getRenderComp().repaint();
        return true;
    }
	
	
}
