package inferno.vis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the fields of an object (name and value), for the given fields of its class.
 */
public class PropertiesTableAllFields extends AbstractTable {

	private List<Field> d_fields = new ArrayList<>();

	/**
	 * Static fields are left out, and so is any field whose setAccessible throws. The rest are
	 * kept for every later update.
	 */
	public PropertiesTableAllFields(Field[] fields) {
		super();
		for (Field f : fields) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			try {
				f.setAccessible(true);
				d_fields.add(f);
			} catch (RuntimeException e) {
				// not accessible: left out
			}
		}
		// The fields are sorted by name, ignoring case. Column 0 is filled once here, and update
		// only rewrites column 1.
		d_fields.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		d_values = new Object[d_fields.size()][2];
		for (int row = 0; row < d_fields.size(); row++)
			d_values[row][0] = d_fields.get(row).getName();
		refresh();
	}

	@Override
	public void initModel(String className) {
		d_columnNames = new String[] { "Field", "Value" };
		d_values = new Object[0][2];
	}

	@Override
	public void update(List<Object> data) {
		Object obj = data == null || data.isEmpty() ? null : data.get(0);
		for (int row = 0; row < d_fields.size(); row++) {
			Field f = d_fields.get(row);
			String val = "";
			// An object that is not of the field's declaring class gets a blank value instead of
			// an exception from Field.get.
			if (obj != null && f.getDeclaringClass().isInstance(obj)) {
				try {
					Object v = f.get(obj);
					// Arrays are printed by their contents rather than by type and hash.
					val = v != null && v.getClass().isArray() ? arrayString(v) : String.valueOf(v);
				} catch (IllegalAccessException | RuntimeException e) {
					// A value that cannot be read is shown as "?".
					val = "?";
				}
			}
			d_values[row][1] = val;
		}
		d_tableModel.fireTableDataChanged();
		d_table.repaint();
	}

	private static String arrayString(Object array) {
		if (array instanceof Object[]) return Arrays.deepToString((Object[]) array);
		if (array instanceof double[]) return Arrays.toString((double[]) array);
		if (array instanceof int[]) return Arrays.toString((int[]) array);
		if (array instanceof float[]) return Arrays.toString((float[]) array);
		if (array instanceof long[]) return Arrays.toString((long[]) array);
		if (array instanceof boolean[]) return Arrays.toString((boolean[]) array);
		// char, byte and short arrays reach this line and print as type and hash.
		return String.valueOf(array);
	}
}
