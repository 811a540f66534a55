package results.nativebuffered.gui;

import static results.Intl.intl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.video.VideoCompressorDlg;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;

/**
 * Asks for the properties of a movie: compressor, size, frame rate, speed, time range, quality, and
 * whether to watch it.
 */
public class MovieDlg extends guiDialog
{
	private static final long serialVersionUID = -1538212094440911587L;

	/** frames per second */
	private static final Unit FPS_UNIT = Unit.ONE.divide(SI.SECOND);

	/**
	 * The movie's fields; its properties are the keys of the property sets the dialog loads and
	 * saves.
	 */
	public static class MoviePnl extends guiPanel
	{
		private static final long serialVersionUID = 8311840790839806717L;

		/** the video compressor, one of those the dialog offers */
		public static final IPropertySet.Prop<IVideoCompressor> COMPRESSOR = new IPropertySet.Prop<>("MoviePnl.COMPRESSOR", null);
		/** the frame size, in pixels */
		public static final IPropertySet.Prop<Dimension> SIZE = new IPropertySet.Prop<>("MoviePnl.SIZE", new Dimension(1920, 1080));
		/** frames per unit of time */
		public static final IPropertySet.Prop<UnitDouble> FRAMERATE = new IPropertySet.Prop<>("MoviePnl.FRAMERATE", new UnitDouble(30, FPS_UNIT));
		/** playback speed, as a multiple of real time */
		public static final IPropertySet.Prop<Double> SPEED = new IPropertySet.Prop<>("MoviePnl.SPEED", 1.0);
		/** the first and last time recorded */
		public static final IPropertySet.Prop<UnitDouble[]> TRANGE = new IPropertySet.Prop<>("MoviePnl.TRANGE", null);
		/** render in high quality (full detail, anti-aliased) */
		public static final IPropertySet.Prop<Boolean> LOD = new IPropertySet.Prop<>("MoviePnl.LOD", false);
		/** open the movie once it is written */
		public static final IPropertySet.Prop<Boolean> WATCH_WHEN_FINISHED = new IPropertySet.Prop<>("MoviePnl.WATCH_WHEN_FINISHED", true);

		private final guiComboBox<IVideoCompressor> d_compressor;
		private final SizePnl d_size;
		private final ValueField<Double> d_framerate = ValueFields.doubleFld(DoubleVR.between(0, 1000, false, true));
		private final ValueField<Double> d_speed = ValueFields.doubleFld(DoubleVR.above(0, false));
		private final ValueField<UnitDouble> d_tstart;
		private final ValueField<UnitDouble> d_tend;
		private final guiCheckBox d_lod = new guiCheckBox(intl("High quality (full detail, anti-aliased)"));
		private final guiCheckBox d_watch = new guiCheckBox(intl("Watch movie when finished"));

		/**
		 * @param type the kind of video file, whose compressors are offered
		 * @param viewSize the size of the view, offered as the frame size
		 * @param timeUnit the unit times are shown in
		 * @param tmin the first time of the results
		 * @param tmax the last time of the results
		 */
		public MoviePnl(IVideoCompressors.Type type, List<IVideoCompressor> compressors, Supplier<Dimension> viewSize, IUnitSrc timeUnit, UnitDouble tmin, UnitDouble tmax)
		{
			// The list may be empty; then nothing is selected and checkEntries refuses the dialog.
			d_compressor = new guiComboBox<>(compressors);
			d_compressor.setRenderer(new DefaultListCellRenderer()
			{
				private static final long serialVersionUID = 2270712577606611405L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					// The super call sets the colours for the selection state; the text is
					// replaced afterwards.
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// A compressor shows its description; a null entry shows blank.
					setText(value == null ? "" : ((IVideoCompressor) value).get(IVideoCompressor.DESCRIPTION));
					return this;
				}
			});
			JButton settingsBtn = new JButton(new guiAction(intl("Settings..."), e -> editCompressor(type, compressors)));
			// Without compressors there is nothing to configure.
			settingsBtn.setEnabled(!compressors.isEmpty());

			d_size = new SizePnl(viewSize);
			d_framerate.setColumns(6);
			d_speed.setColumns(6);

			// Both time fields accept only times within the results' range, kept in seconds and
			// shown in timeUnit.
			UnitDoubleVR trange = UnitDoubleVR.between(tmin.get(SI.SECOND), tmax.get(SI.SECOND), SI.SECOND, true, true);
			d_tstart = ValueFields.udFld(timeUnit, trange);
			d_tend = ValueFields.udFld(timeUnit, trange);
			d_tstart.setColumns(8);
			d_tend.setColumns(8);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(intl("Compressor:"), d_compressor, 1.0, settingsBtn);
			gb.addFilledRow(new TitleSeparator(intl("Frames")));
			gb.addFilledRow(d_size);
			gb.addRow(intl("Frame rate:"), d_framerate, intl("frames/s"));
			gb.addFilledRow(new TitleSeparator(intl("Time")));
			gb.addRow(intl("Start time:"), d_tstart);
			gb.addRow(intl("End time:"), d_tend);
			gb.addRow(intl("Speed:"), d_speed, intl("x real time"));
			gb.addFilledRow(new TitleSeparator(intl("Options")));
			gb.addFilledRow(d_lod);
			gb.addFilledRow(d_watch);
			gb.finalizeRows();
		}

		private void editCompressor(IVideoCompressors.Type type, List<IVideoCompressor> compressors)
		{
			VideoCompressorDlg dlg = new VideoCompressorDlg(SwingUtilities.getWindowAncestor(this), intl("Video Compressor Settings"), type, compressors, true);
			// The settings dialog starts from the selected compressor.
			dlg.load((IVideoCompressor) d_compressor.getSelectedItem());
			if (dlg.doModal() != OK)
				return;
			// On OK the edited compressor becomes the selection; cancel leaves it unchanged.
			d_compressor.setSelectedItem(dlg.save());
		}

		public void load(IPropertySet props)
		{
			IVideoCompressor compressor = props.get(COMPRESSOR);
			// A stored null compressor keeps the current selection.
			if (compressor != null)
				d_compressor.setSelectedItem(compressor);
			d_size.setValue(props.get(SIZE));
			// The rate is stored with its unit and shown in frames per second.
			d_framerate.setValue(props.get(FRAMERATE).get(FPS_UNIT));
			d_speed.setValue(props.get(SPEED));
			UnitDouble[] trange = props.get(TRANGE);
			// Without a stored range the time fields keep what they hold.
			if (trange != null)
			{
				d_tstart.setValue(trange[0]);
				d_tend.setValue(trange[1]);
			}
			d_lod.setSelected(props.get(LOD));
			d_watch.setSelected(props.get(WATCH_WHEN_FINISHED));
		}

		public void save(IPropertySet props)
		{
			props.set(COMPRESSOR, (IVideoCompressor) d_compressor.getSelectedItem());
			props.set(SIZE, d_size.getValue());
			// The field holds frames per second, so the number is wrapped back in that unit.
			props.set(FRAMERATE, new UnitDouble(d_framerate.getValue(), FPS_UNIT));
			props.set(SPEED, d_speed.getValue());
			// Both ends are stored together, as one array of start then end.
			props.set(TRANGE, new UnitDouble[] { d_tstart.getValue(), d_tend.getValue() });
			props.set(LOD, d_lod.isSelected());
			props.set(WATCH_WHEN_FINISHED, d_watch.isSelected());
		}

		/**
		 * Checks what the fields cannot check alone: a compressor is chosen and the times are in
		 * order.
		 * 
		 * @return a message for the user, or null if the entries are fine
		 */
		String checkEntries()
		{
			if (d_compressor.getSelectedItem() == null)
				return intl("Choose a video compressor.");
			UnitDouble t0 = d_tstart.getValue(), t1 = d_tend.getValue();
			// Compared in seconds, whatever unit the fields show; equal times are refused, such as
			// 10 s to 10 s.
			if (t0 == null || t1 == null || t0.get(SI.SECOND) >= t1.get(SI.SECOND))
				return intl("The end time must be after the start time.");
			return null;
		}
	}

	private final MoviePnl d_pnl;

	/**
	 * @see MoviePnl#MoviePnl
	 */
	public MovieDlg(Window parent, String title, IVideoCompressors.Type type, List<IVideoCompressor> compressors, Supplier<Dimension> viewSize, IUnitSrc timeUnit, UnitDouble tmin, UnitDouble tmax)
	{
		super(parent, title, OK | CANCEL);
		d_pnl = new MoviePnl(type, compressors, viewSize, timeUnit, tmin, tmax);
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

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// The fields' own checks run first; checkEntries is reached only when they pass.
		if (!super.validateData(showWarn, allowModify))
			return false;
		String msg = d_pnl.checkEntries();
		// The message is shown only when asked, but the result is false whenever there is one.
		if (msg != null && showWarn)
			showInvalidEntryMessage(this, msg);
		return msg == null;
	}
}
