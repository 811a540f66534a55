/*
 * Runs a modal dialog in which the user picks one or several avatar models from a scrolling,
 * wrapping grid of toggle buttons that show preview images. The constructor calls loadModels to
 * build one button per avatar, then initSelection to seed a default selection; callers replace
 * that selection with setValue, which also clears the modified flag. getValue hands back the value
 * last given to setValue until a click, Clear All or the base dialog marks the dialog modified;
 * after that it rebuilds the value from the selected buttons. Preview images are loaded when the
 * dialog is shown: a thread queues event-thread tasks that set the icons, give all buttons the
 * same width, widen the dialog, and then scroll to a model. When the maximum is 1, the buttons
 * share a ButtonGroup, so only one can be selected.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import merlin.Intl;
import merlin.data.egress.agents.AvatarImportUtil;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.FilteredIcon;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ImageFilterToBufferedImageOp;
import thunderheadeng.gui.NoIcon;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/** Dialog for selecting models. */
public class AvatarChooser extends guiDialog implements ComponentListener {

	private static final long serialVersionUID = -3932208823487124374L;
	
	/**
	 * Height in pixels that every preview image is scaled to; shortenButtonText also scales image
	 * widths to this height before fitting the label.
	 */
	private final static int IMAGE_HEIGHT = 200;
	private guiPanel d_selectorPanel;
	private JButton d_btnClearAll;
	private JButton d_btnImport;
	private guiLabel d_info;
	private Dimension d_szBtn;
	private int d_vgap;
	private int d_hgap;
	/**
	 * Keys may include null for the hidden entry. Insertion order is the sorted order from
	 * loadModels, which initSelection uses to pick the first d_min entries and
	 * scrollToFirstSelected uses to find the topmost selection.
	 */
	private Map<IAvatar, ModelImageButton> d_buttonMap;
	/**
	 * startImageThread skips image loading while this is true.
	 */
	private boolean d_loaded;
	private final int d_min, d_max;
	private final ButtonGroup d_btnGroup;
	private final JScrollPane d_imageScroll;
	/**
	 * Returned unchanged by getValue while the dialog is unmodified, so a non-uniform property
	 * passed to setValue comes back intact.
	 */
	private Property<IUrn<IAvatar>> d_loadedValue;
	/**
	 * Kept alongside the base dialog's own flag; isModified reports true if either flag is set.
	 */
	private boolean d_modified = false;
	private final BitOptions d_options;
	private final ResourceAvatar.Type d_type;
	private final Collection<File> d_modelDirs;
	private Thread d_imageThread;
	
	/**
	 * Initiate class.
	 * @param owner the parent window
 	 * @param minCount the minimum number of avatars that can be selected
	 * @param maxCount the maximum number of avatars that can be selected
	 * @param options the {@link AvatarEditor} options
	 * @param type the type of Avatar models
	 */
	public AvatarChooser(Window owner, int minCount, int maxCount, int options, ResourceAvatar.Type type) {
		
		super(owner, Intl.intl("3D Model"), 9);
		d_type = type;
		d_options = new BitOptions(options);
		// These directories are searched on every loadModels call, including the reload after an
		// import.
		d_modelDirs = ResourceAvatar.getAvatarDirs(false,type);
		assert minCount <= maxCount;
		assert maxCount >= 1;
		d_min = minCount;
		d_max = maxCount;
		d_btnGroup = new ButtonGroup();
		d_loaded = false;
		// Stays null until loadModels creates the first button.
		d_szBtn = null;
		d_hgap = 6;
		d_vgap = 4;
		d_buttonMap = new LinkedHashMap<>();
		// The gaps are kept in fields because loadImages uses d_hgap again when it computes the
		// dialog width.
		d_selectorPanel = new guiPanel(new WrapLayout(FlowLayout.LEFT,d_hgap, d_vgap));
		// Must run before initSelection, which walks d_buttonMap to pick the default selection.
		loadModels();
		String info = d_max == 1 ?
				Intl.intl("Select a 3D model.") :
				Intl.intl("Click to enable or disable 3D models.");
		d_info = new guiLabel(info);
		d_btnClearAll = new JButton(new ClearAllAction());
		// Shown only for multi-select; with a single choice the ButtonGroup keeps exactly one
		// button selected.
		d_btnClearAll.setVisible(d_max > 1);
		d_btnImport = new JButton(new ImportModelAction(this));
		// The base dialog's button panel is moved into a new south panel, with the Import button
		// on the left and glue between them taking the spare width.
		super.getContentPane().remove(super.getButtonPanel());
		guiPanel southPnl = new guiPanel(new GridBagLayout());
		GridBagUtil.add(southPnl, d_btnImport, 0, 0, 1, 1, 6, 12, 0, 12, 0, 0.0, 0.0);
		GridBagUtil.add(southPnl, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0);
		GridBagUtil.add(southPnl, getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0);
		super.getContentPane().add(southPnl, BorderLayout.SOUTH);
		pack();
		// Gives the selector panel a 640-pixel width before it goes into the scroll pane;
		// componentResized repeats this with the dialog's width.
		setPreferredWidth(d_selectorPanel, 640);
		setSize(640,480);
		d_imageScroll = new JScrollPane( d_selectorPanel );
		d_imageScroll.getVerticalScrollBar().setUnitIncrement(16);
		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		GridBagUtil.add(p,d_info, 0, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p,d_btnClearAll, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 13);
		// The scroll pane spans both columns and takes all extra space when the dialog grows.
		GridBagUtil.add(p,d_imageScroll,0, 1, 2, 1, 0, 0, 0, 0, 1, 1.0, 1.0, 17);

		setResizable(true);
		// The listener's shown event starts image loading, and its resized event keeps the
		// selector panel's width in step with the dialog.
		addComponentListener(this);
		// Runs last, once the buttons exist; it ends by clearing the modified flag.
		initSelection();
	}
	
	/**
	 * Only the width matters here; a height of 1 is a placeholder.
	 */
	private void setPreferredWidth(Component c, int width) {
		c.setSize(new Dimension(width, 1));
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		
		if ( !super.validateData(showWarn, allowModify) ) {
			return false;
		}

		// Only the minimum is checked here. For example, with d_min 2 and one button selected, the
		// user sees "Select at least 2 3D models." and validation fails.
		List<IAvatar> sel = getSelectedModels();
		if ( sel.size() < d_min ) {
			String msg = d_min == 1 ?
			      Intl.intl("Select at least one 3D model.") :
				   String.format(Intl.intl("Select at least %d 3D models."), d_min);
			showMessageBox(msg);
			return	false;
		}
		
		return true;
	}
	

	/**
	 * Load the list of Avatar models.
	 */
	public void loadModels() {
		List<IAvatar> avatars = new ArrayList<>();
		// The null entry stands for the hidden model. AvatarComparator sorts it first, then the
		// ShapeAvatar, then named models in case-insensitive order.
		if ( d_options.get(AvatarEditor.OPT_NULL_AVATAR)) {
			avatars.add(null);
		}
		if ( d_options.get(AvatarEditor.OPT_SHAPE_AVATAR)) {
			avatars.add(ShapeAvatar.INSTANCE);
		}
		avatars.addAll(ResourceAvatar.getValidAvatars(d_modelDirs));
		Collections.sort(avatars, new AvatarEditor.AvatarComparator());
		// Clearing both lets loadModels run again after an import. The new buttons start
		// unselected, so callers must restore the selection with setValue.
		d_selectorPanel.removeAll();
		d_buttonMap.clear();
		for ( IAvatar occModel : avatars ) {
			ModelImageButton btn = newBtn(occModel);
			d_buttonMap.put(occModel, btn);
			d_selectorPanel.add(btn);
			if ( d_szBtn == null ) {
				d_szBtn = btn.getPreferredSize();
			}
			// With a single choice the buttons join the group, which makes them mutually
			// exclusive; otherwise each one is taken out so it toggles on its own.
			if (d_max == 1) {
				d_btnGroup.add(btn);
			} else {
				d_btnGroup.remove(btn);
			}
			
		}
		// With no avatars, a throwaway button, never added to the panel or the map, still provides
		// a default button size.
		if (avatars.isEmpty()) {
			ModelImageButton btn = newBtn(null);
			d_szBtn = btn.getPreferredSize();
		}
	}
	
	/**
	 * Initialize the selection.
	 */
	public void initSelection() {
		
		// With d_min 0 the selection starts empty. Otherwise the first min(d_min, count) entries
		// in sorted order are chosen; for example, with OPT_NULL_AVATAR and d_min 1, the hidden
		// (null) entry is chosen.
		if ( d_min == 0 ) { 
			setValue(Property.of(new Urn<IAvatar>()));
		} else if ( !d_buttonMap.keySet().isEmpty() ) {
			Iterator<? extends IAvatar> it = d_buttonMap.keySet().iterator();
			List<IAvatar> iniSel = new ArrayList<>();
			for ( int m=0;m<Math.min(d_min, d_buttonMap.size()); ++m ) {
				iniSel.add(it.next());
			}
			setValue(Property.of(new Urn<IAvatar>(iniSel)));
		}
	}
	/**
	 * Set the selected avatar(s).
	 * @param models the avatars to set
	 */
	public void setValue(Property<IUrn<IAvatar>> models) {
		
		d_loadedValue = models;
		Set<IAvatar> avatars = new HashSet<>();
		// A non-uniform property leaves the set empty, so no button is selected, while
		// d_loadedValue still holds the original value.
		if ( models.isUniform() ) {
			models.get().getUnique(avatars);
		}
		selectModels(avatars);
		// Clearing the flag makes getValue return models unchanged until the user touches a
		// button.
		setModified(false);
	}

	
	private void selectModels(Set<? extends IAvatar> models) {
		
		// A single-choice dialog keeps just one element, whichever the set's iterator yields
		// first.
		if ( d_max == 1 && models.size() > 1 ) {
			models = (Set<IAvatar>) Collections.singleton(models.iterator().next());
		}
		// Swing's ButtonGroup ignores setSelected(false) on its selected member, so an empty
		// single-choice selection needs clearSelection instead.
		if ( models.isEmpty() && d_max == 1) {
			d_btnGroup.clearSelection();
		} else {
			for ( Map.Entry<IAvatar, ModelImageButton> entry : d_buttonMap.entrySet() ) {
				boolean select = models.contains(entry.getKey());
				entry.getValue().setSelected(select);
			}
		}
	}
	
	/**
	 * Get the button of the given name.
	 * @param name the name of the buton to find
	 * @return the corresponding button, or null if not found
	 */
	public ModelImageButton getButtonFromName(String name) {
		// The null key is filtered out because the hidden entry has no name; if names repeat, the
		// first one in sorted order wins.
		List<IAvatar> validAvatars = d_buttonMap.keySet().stream()
				.filter(Objects::nonNull)
				.filter(avatar -> name.equals(avatar.getName()))
				.collect(Collectors.toList());
		if (validAvatars.size() == 0) {
			return null;
		} else {
			return d_buttonMap.get(validAvatars.get(0));
		}
	}

	/**
	 * Get the selected avatar(s).
	 * @return the avatars, null if they are hidden.
	 */
	public Property<IUrn<IAvatar>> getValue() {
		
		// Before any setValue call this is null, for example when d_min is positive but no avatars
		// were found.
		if ( !isModified() ) {
			return d_loadedValue;
		}
		// The selection is rebuilt in map order from the buttons that are currently selected.
		return 	Property.of(new Urn<IAvatar>(getSelectedModels()));
	}
	
	private List<IAvatar> getSelectedModels() {
		
		List<IAvatar> selected = new ArrayList<>();
		for (  Map.Entry<IAvatar, ModelImageButton> entry : d_buttonMap.entrySet() ) {
			IAvatar avatar = entry.getKey();
			ModelImageButton btn = entry.getValue();
			if ( btn.isSelected() ) {
				selected.add(avatar);
			}
		}

		return selected;
	}
	
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		super.setModified(modified);
	}
	
	@Override
	public boolean isModified() {
		return d_modified || super.isModified();
	}
	
	private ModelImageButton newBtn(IAvatar avatar) {
		   ModelImageButton btn = new ModelImageButton(avatar);
		   // Any click marks the dialog modified, even re-clicking the already selected button in
		   // single-choice mode.
		   btn.addActionListener(e -> setModified(true));
		   return btn;
	 }
	
	/**
	 * A button showing the avatar preview image.
	 */
	private static class ModelImageButton extends JToggleButton {

		private static final long serialVersionUID = -1593642505639935584L;
		
		/**
		 * The {@link IAvatar} model for this button.
		 */
		public final IAvatar model;
		
		/** Initiate class. 
		 * @param model the 3D model
		 */
		public ModelImageButton(IAvatar model) {
			// The hidden entry is labelled with IAvatar.HIDDEN_NAME and gets no tooltip or
			// shortening.
			super(model == null ? IAvatar.HIDDEN_NAME : model.getName());
			this.model = model;
			if (getText() != null && this.model != null) {
				// The tooltip keeps the full name, and shortenButtonText measures against it.
				setToolTipText(getText());
				shortenButtonText(this.model.getPreviewImage().getWidth(this), this.model.getPreviewImage().getHeight( this));
			}
			setVerticalTextPosition(AbstractButton.BOTTOM);
			setHorizontalTextPosition(AbstractButton.CENTER);
			Insets margin = getMargin();
			margin.top = margin.left;
			setMargin(margin);
		}
		
		/**
		 * Example: a 150x100 image scales to width round(150/100*200) = 300, so maxLength =
		 * round(300/5.26316) = 57; a 60-character name becomes its first 54 characters followed by
		 * "...".
		 */
		public void shortenButtonText(int imageWidth, int imageHeight) {
			if (imageHeight != IMAGE_HEIGHT) {
				imageWidth = (int)Math.round((double)imageWidth / imageHeight * IMAGE_HEIGHT);
			} 
			int maxLength = (int)Math.round(imageWidth / 5.26316);
			if (getToolTipText().length() <= maxLength) {
				return;
			}
			char[] shortenedText = new char[maxLength];
			for (int i=0; i<maxLength-3; i++) {
				shortenedText[i] = getText().charAt(i);
			}
			Arrays.fill(shortenedText, maxLength-3, maxLength, '.');
			setText(new String(shortenedText));
		}
		
		/**
		 * Initialize the image asynchronously.
		 */
		public void initImage() {
			// The hidden entry gets a 100x200 NoIcon, red when selected and red passed through the
			// disabled filter when unselected.
			if ( model == null ) {
				Function<Color, NoIcon> newIcon = color -> new NoIcon(color, 100, IMAGE_HEIGHT);
				Color selColor = Color.RED;
				Color nselColor = new Color( thunderheadeng.gui.guiUtil.DISABLED_FILTER.filterRGB(0, 0, selColor.getRGB()));
				setIcons(newIcon.apply(selColor), newIcon.apply(nselColor));
			} else {
				setImage(model.getPreviewImage());
			}	
		}
		

		/**
		 * Scales to 200 pixels high and keeps the aspect ratio; for example, 300x150 becomes
		 * 400x200, so every button has the same image height.
		 */
		private void setImage(Image img) {
			int height = img.getHeight( this);
			if (height != IMAGE_HEIGHT) {
				int width = img.getWidth( this);
				width = (int)Math.round((double)width / height * IMAGE_HEIGHT);
				img = img.getScaledInstance(width, IMAGE_HEIGHT, Image.SCALE_SMOOTH); //Scale so that all icons are of the same height
			} 
			// The unselected icon is a grayed copy (GrayFilter brightened, 50 percent gray); the
			// selected icon keeps full color.
			ImageFilter filter = getFilter();
			ImageProducer producer = new FilteredImageSource(img.getSource(), filter);
			Image blkWht = createImage(producer);
			setIcons(new ImageIcon(img), new ImageIcon(blkWht));
		}
		
		private void setIcons(Icon selectedIcon) {
			GrayFilter filter = getFilter();
			ImageFilterToBufferedImageOp op = new ImageFilterToBufferedImageOp(filter);
			FilteredIcon blkWht = new FilteredIcon(selectedIcon,op);
			setIcons(selectedIcon, blkWht);
		}
		
		private void setIcons(Icon selectedIcon, Icon notSelectedIcon) {
			// The normal icon shows while the button is off, and the selected icon replaces it
			// while the button is toggled on.
			setIcon(notSelectedIcon);
			setSelectedIcon(selectedIcon);
		}

		private static GrayFilter getFilter() {
			return new GrayFilter(true, 50);
		}

	}
	


	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Keeps the selector panel as wide as the dialog so buttons re-wrap when the user resizes
		// it.
		Dimension szControlling = getSize();
		setPreferredWidth(d_selectorPanel,szControlling.width);
	}
	
	private void loadImages( String modelToFocus) {

		// The event queue runs tasks in posting order, so all icons are set before the next task
		// measures the buttons' preferred sizes.
		EventQueue.invokeLater(() -> {
			for (  ModelImageButton mib : d_buttonMap.values() ) {
				mib.initImage();
			}
		});
		//adjust the scroll panel's size
		EventQueue.invokeLater(() -> {
			// All buttons are given the widest preferred width so they line up in columns.
			int maxWidth = 0;
			for (  ModelImageButton mib : d_buttonMap.values() ) {
				maxWidth = Math.max(maxWidth, mib.getPreferredSize().width);
			}
			System.out.println(maxWidth);
			for (  ModelImageButton mib : d_buttonMap.values() ) {
				mib.setPreferredSize(new Dimension(maxWidth, mib.getPreferredSize().height));
			}
			// Width for two columns: two button widths, three gaps, the scroll pane's left and
			// right insets and the scrollbar. For example, buttons 300 wide with a gap of 6 give
			// 618 plus the insets and the scrollbar.
			int width2 = maxWidth * 2 + (d_hgap * 3) + d_imageScroll.getInsets().left + d_imageScroll.getInsets().right + d_imageScroll.getVerticalScrollBar().getWidth();
			// The dialog only grows here and is never narrowed.
			if (width2 > getSize().width) {
				d_imageScroll.setSize(new Dimension(width2, d_imageScroll.getSize().height));
				setSize(width2, getHeight());
				pack();
			}
			d_selectorPanel.invalidate();
			Runnable r;
			// The scroll is queued as one more task so it runs after the invalidated panel has
			// been laid out.
			if (modelToFocus != null) {
				r = () -> scrollToModel(modelToFocus);
			} else {
				r = () -> scrollToFirstSelected();
			}
			EventQueue.invokeLater(r);
		});
	}
	
	private void scrollToModel(String modelName) {
		Optional<ModelImageButton> btn = Optional.ofNullable(getButtonFromName(modelName));
		// The button's bounds are in its parent's coordinates, so scrollRectToVisible is asked of
		// the parent, which lets the enclosing scroll pane move.
		if (btn.isPresent() && btn.get().getParent() instanceof JComponent) {
				((JComponent)btn.get().getParent()).scrollRectToVisible(btn.get().getBounds());
		}
	}
	
	private void scrollToFirstSelected() {
		// The topmost selected button in sorted order is brought into view.
		d_buttonMap.values().stream()
		.filter(AbstractButton::isSelected)
		.findFirst()
		.ifPresent(b -> {
			if (b.getParent() instanceof JComponent) {
				((JComponent)b.getParent()).scrollRectToVisible(b.getBounds());
			}
		});
	}
	

	@Override
	public void componentShown(ComponentEvent e) {
		// Each time the dialog is shown, images are reloaded unless d_loaded is set.
		startImageThread(null);
	}
	
	/**
	 * The thread only posts tasks to the event queue. The import action passes the new model's
	 * name so the view scrolls to it.
	 */
	public void startImageThread(String modelToFocus) {
		if (! d_loaded) {
			d_imageThread = new Thread(()-> loadImages(modelToFocus));
			d_imageThread.start();
		}
	}
	
	private class ClearAllAction extends AbstractAction  {

		private static final long serialVersionUID = -1804420023255887562L;

		public ClearAllAction() {
			super(Intl.intl("Clear All"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// With a single choice this clears the group, although the button is hidden in that
			// mode.
			selectModels(Collections.EMPTY_SET);
			setModified(true);
		}
		
	}
	
	private static class ImportModelAction extends AbstractAction {
		private static final long serialVersionUID = 3435434428599885663L;
		private final AvatarChooser d_parent;
		
		public ImportModelAction(AvatarChooser parent) {
			super(Intl.intl("Import..."));
			d_parent = parent;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A null name leaves the dialog untouched.
			String modelName = AvatarImportUtil.importAvatarModel(d_parent, d_parent.d_type);
			
			if (modelName != null) {
				//Reset the selectors
				Property<IUrn<IAvatar>> selState = d_parent.getValue();
				d_parent.loadModels();
				d_parent.startImageThread(modelName);
				d_parent.initSelection();
				d_parent.setValue(selState);
			}
			

		}
		
	}
}
