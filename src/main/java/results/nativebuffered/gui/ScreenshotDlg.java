package results.nativebuffered.gui;

import static results.Intl.intl;

import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;

/**
 * Asks for the properties of a screenshot: its size, its quality, and whether to open it.
 */
public class ScreenshotDlg extends guiDialog
{
	private static final long serialVersionUID = 5321791606186045043L;

	/**
	 * The screenshot's fields; its properties are the keys of the property sets the dialog loads
	 * and saves.
	 */
	public static class ScreenshotPnl extends guiPanel
	{
		private static final long serialVersionUID = -6990066049219066004L;

		/** the image size, in pixels */
		public static final IPropertySet.Prop<Dimension> SIZE = new IPropertySet.Prop<>("ScreenshotPnl.SIZE", new Dimension(1920, 1080));
		/** render in high quality (full detail, anti-aliased) */
		public static final IPropertySet.Prop<Boolean> LOD = new IPropertySet.Prop<>("ScreenshotPnl.LOD", false);
		/** open the image once it is written */
		public static final IPropertySet.Prop<Boolean> VIEW_WHEN_FINISHED = new IPropertySet.Prop<>("ScreenshotPnl.VIEW_WHEN_FINISHED", true);

		private final SizePnl d_size;
		private final guiCheckBox d_lod = new guiCheckBox(intl("High quality (full detail, anti-aliased)"));
		private final guiCheckBox d_view = new guiCheckBox(intl("View screenshot when finished"));

		/**
		 * The size panel goes in the constructor because its "Use View Size" button needs the view
		 * size supplier.
		 */
		public ScreenshotPnl(Supplier<Dimension> viewSize)
		{
			d_size = new SizePnl(viewSize);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addFilledRow(d_size);
			gb.addRow(d_lod);
			gb.addRow(d_view);
			gb.finalizeRows();
		}

		/**
		 * Each of the three properties read here must also be written in save(); a property
		 * handled by only one of them does not carry from one dialog to the next.
		 */
		public void load(IPropertySet props)
		{
			d_size.setValue(props.get(SIZE));
			d_lod.setSelected(props.get(LOD));
			d_view.setSelected(props.get(VIEW_WHEN_FINISHED));
		}

		/**
		 * Saves the values as they stand in the fields, which SizePnl limits to 1 to 16384 pixels
		 * per side.
		 */
		public void save(IPropertySet props)
		{
			props.set(SIZE, d_size.getValue());
			props.set(LOD, d_lod.isSelected());
			props.set(VIEW_WHEN_FINISHED, d_view.isSelected());
		}
	}

	private final ScreenshotPnl d_pnl;

	/**
	 * @param viewSize the size of the view, offered as the image size
	 */
	public ScreenshotDlg(Window parent, String title, Supplier<Dimension> viewSize)
	{
		// The dialog only gathers the values; callers pass property sets to load() and save()
		// around showing it.
		super(parent, title, OK | CANCEL);
		d_pnl = new ScreenshotPnl(viewSize);
		setDialogComponent(d_pnl);
	}

	public void load(IPropertySet props)
	{
		d_pnl.load(props);
	}

	public void save(IPropertySet props)
	{
		d_pnl.save(props);
	}
}
