package merlin.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.actions.SetActiveFloor;
import merlin.actions.ShowAllFloors;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The entries of the active-floor chooser: the floors from the highest to the lowest, a separator
 * and the entry that shows all floors. The selected entry is the model's active floor; choosing a
 * floor makes it the active floor, and choosing the last entry shows all floors.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FloorComboModel extends AbstractListModel implements ComboBoxModel, IEventObserver {
	private static final long serialVersionUID = 1L;

	/** The entry that separates the floors from the other entries (it cannot be chosen). */
	public static final JSeparator SEPARATOR = new JSeparator();
	/** The entry that shows all floors. */
	public static final String SHOW_ALL = Intl.intl("Show All Floors");

	private final MerlinData d_data;
	private final List<Object> d_items = new ArrayList<>();

	public FloorComboModel(MerlinData data) {
		d_data = data;
		reload();
	}

	private void reload() {
		int oldSize = d_items.size();
		d_items.clear();
		List<Floor> floors;
		// The floors are copied under the read lock, so the sort below works on this copy.
		try (MerlinData.ReadLock lock = d_data.lockRead()) {
			floors = new ArrayList<>(d_data.floors.getMembers(Floor.class));
		}
		// Highest floor first (f2 against f1), the reverse of BasicFloorComboBox; elevations
		// within 1e-6 count as equal.
		floors.sort((f1, f2) -> f2.getWorkingZ().compareTo(f1.getWorkingZ(), 1e-6));
		d_items.addAll(floors);
		d_items.add(SEPARATOR);
		d_items.add(SHOW_ALL);
		// Covers the rows of both the old and the new list: 5 old entries and 4 new ones fire rows
		// 0 to 4.
		fireContentsChanged(this, 0, Math.max(oldSize, d_items.size()) - 1);
	}

	@Override
	public int getSize() {
		return d_items.size();
	}

	@Override
	public Object getElementAt(int index) {
		return d_items.get(index);
	}

	@Override
	public Object getSelectedItem() {
		// The selection is never stored here but read from the model, so it follows active-floor
		// changes made anywhere.
		return d_data.floors.getActive();
	}

	@Override
	public void setSelectedItem(Object item) {
		if (item instanceof Floor) {
			// Choosing the active floor again does nothing.
			if (item != d_data.floors.getActive())
				SetActiveFloor.setActiveFloor(null, (Floor) item);
		} else if (item == SHOW_ALL) {
			ShowAllFloors.UI_HOOK.run((java.awt.Component) null);
		}
		// Indexes -1, -1 tell the combo box that only the selection changed. The separator falls
		// through and changes nothing.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public void update(Events events) {
		if (!events.isAffected(Floor.class) && !events.isAffected(FloorComposite.class))
			return;
		Runnable r = () -> {
			// Changes to existing floors only need a redraw; added or removed floors rebuild the
			// entries.
			if (events.getEvents(Floor.class).areChangesOnly())
				fireContentsChanged(this, -1, -1);
			else
				reload();
		};
		// Swing models are changed only on the event dispatch thread.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
