package merlin.gui;

import javax.swing.ListCellRenderer;

import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccAreaMgr;

import thunderheadeng.gui.guiComboBox;

/**
 * Chooses an occupant load: no occupants (the default) or one of the predefined room types. Other
 * loads can be added so that they can be shown as the selection.
 */
public class OccTypeCB extends guiComboBox<IOccArea> {
	private static final long serialVersionUID = 1L;

	public OccTypeCB(OccAreaMgr mgr) {
		// Added first, so it is the entry selected at the start.
		addItem(mgr.getDefault());
		for (IOccArea area : OccAreaMgr.getNonEmptySpecs())
			addItem(area);
	}

	/** Lists area unless it is listed already. */
	public void add(IOccArea area) {
		if (area == null)
			return;
		// Compared with equals, so an equal load already listed is not added again. A null area is
		// ignored.
		for (int i = 0; i < getItemCount(); i++)
			if (area.equals(getItemAt(i)))
				return;
		addItem(area);
	}

	/** Accepts renderers of any entry type (the entries are occupant loads). */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setRenderer(ListCellRenderer renderer) {
		// The raw type lets a renderer written for any entry type be set.
		super.setRenderer(renderer);
	}
}
