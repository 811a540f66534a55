package inferno.vis;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A table with a list above it to choose the object it shows.
 */
public class SelectionTablePanel {

	private final AbstractTable d_table;
	private final Map<String, Object> d_objects;
	private final JComboBox<String> d_choice;
	private final JPanel d_panel = new JPanel(new BorderLayout());

	public SelectionTablePanel(AbstractTable table, String[] names, Map<String, Object> objects) {
		d_table = table;
		d_objects = objects;
		d_choice = new JComboBox<>(names);
		// Picking another name shows that object in the table.
		d_choice.addActionListener(e -> d_table.update(getSelection()));
		d_panel.add(d_choice, BorderLayout.NORTH);
		d_panel.add(new JScrollPane(d_table.getTable()), BorderLayout.CENTER);
		// The table is filled once for the name that is selected at start.
		d_table.update(getSelection());
	}

	/** The object chosen in the list, or null. */
	public Object getSelection() {
		Object name = d_choice.getSelectedItem();
		// A name that is not a key of the map gives null, and the table is then shown empty.
		return name == null ? null : d_objects.get(name);
	}

	public JPanel getPanel() {
		return d_panel;
	}
}
