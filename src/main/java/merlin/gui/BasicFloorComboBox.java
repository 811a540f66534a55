package merlin.gui;

import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/**
 * Lists the floors of the model from the lowest to the highest. With a null name, a first entry
 * (null) stands for no particular floor and is shown with that name.
 */
public class BasicFloorComboBox extends MerlinComboBox<Floor> {
	private static final long serialVersionUID = 1L;

	private boolean d_nullEntry = false;

	public BasicFloorComboBox(MerlinData md) {
		super(md, Floor.class);
		// Lowest floor first; working elevations within 1e-6 of each other count as equal.
		setSorter((f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ(), 1e-6));
	}

	/** @param nullName the text of the first entry, which selects no floor (null) */
	public BasicFloorComboBox(MerlinData md, String nullName) {
		super(md, Floor.class);
		// Must be set before setSorter, which reloads the entries through getItems.
		d_nullEntry = true;
		setNullName(nullName);
		// the sorter reloads the entries, now with the null entry
		setSorter((f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ(), 1e-6));
	}

	@Override
	protected List<Floor> getItems(MerlinData md) {
		List<Floor> items = super.getItems(md);
		// If the super constructor loads entries, d_nullEntry is still false then, so that load
		// has no null entry.
		if (d_nullEntry)
			items.add(0, null);
		return items;
	}
}
