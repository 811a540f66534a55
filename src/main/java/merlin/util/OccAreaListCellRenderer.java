package merlin.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

/** Shows occupant loads (area per occupant) in lists and combo boxes. */
public final class OccAreaListCellRenderer {

	private OccAreaListCellRenderer() {
	}

	/** The load's name and its area per occupant in the unit system's unit. */
	public static String getOccAreaString(IOccArea area, UnitSystem us) {
		Unit u = us.getOccDensity();
		double v = area.getArea().getValue(u);
		// An infinite area per occupant shows the name alone, not "Infinity".
		if (Double.isInfinite(v))
			return area.getName();
		// The value is shown with two decimals, so 9.2903 shows as 9.29. The format is translated,
		// and the positional indexes let a translation reorder the parts.
		return String.format(Intl.intl("%1$s -- %2$.2f %3$s"), area.getName(), v, u);
	}

	private static String text(Object value) {
		if (!(value instanceof IOccArea))
			return value == null ? "" : value.toString();
		MerlinApp app = MerlinApp.getApp();
		// SI is used when there is no app or it has no unit system.
		UnitSystem us = app == null || app.getUnitSystem() == null ? merlin.unitsystem.SIUS.getInstance()
				: app.getUnitSystem();
		return getOccAreaString((IOccArea) value, us);
	}

	/** Text only. */
	public static class RendNoPreview extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, text(value), index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Text with a swatch of the shade rooms of this load get when rooms are colored by density:
	 * denser loads (less area per occupant) are shown redder.
	 */
	public static class RendWithPreview extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		private final MerlinApp d_app;

		public RendWithPreview(MerlinApp app) {
			d_app = app;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, text(value), index, isSelected, cellHasFocus);
			// Values that are not loads get setIcon(null), which clears the swatch left from the
			// previous cell on this reused component.
			setIcon(value instanceof IOccArea ? new Swatch(previewColor((IOccArea) value)) : null);
			return this;
		}

		private Color previewColor(IOccArea area) {
			MerlinData md = d_app == null ? null : d_app.getData();
			// Without model data, a new OccAreaMgr supplies the default test and the bounds.
			OccAreaMgr mgr = md != null && md.occAreas != null ? md.occAreas : new OccAreaMgr();
			if (mgr.isDefault(area))
				return Color.WHITE;
			// Always SI, so the shade does not depend on the display units.
			Unit u = merlin.unitsystem.SIUS.getInstance().getOccDensity();
			double d = area.getArea().getValue(u);
			double min = mgr.getMinDensity().getValue(u);
			double max = mgr.getMaxDensity().getValue(u);
			// With min 1, max 5 and d 2, intensity is 1-(2-1)/4 = 0.75, and hue is 0.66*0.25 =
			// 0.165. Equal or reversed bounds give full intensity.
			double intensity = max > min ? 1.0 - (d - min) / (max - min) : 1.0;
			// Clamped to 0..1, so loads outside the bounds get the end shades.
			intensity = Math.max(0, Math.min(1, intensity));
			// blue (sparse) to red (dense)
			return Color.getHSBColor((float) (0.66 * (1 - intensity)), 0.8f, 0.9f);
		}
	}

	private static class Swatch implements Icon {
		private final Color d_color;

		Swatch(Color color) {
			d_color = color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(d_color);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(Color.DARK_GRAY);
			// drawRect covers width+1 pixels, hence the -1: the border stays inside the 12×12
			// icon.
			g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
		}

		@Override
		public int getIconWidth() {
			return 12;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}
	}
}
