package inferno.sim.output;

import java.util.ArrayList;
import java.util.List;

/**
 * A table written as tab-separated text, one line per row (the first row usually the header).
 */
public class TsvOutput {

	private final List<String[]> d_rows = new ArrayList<>();

	public void addRow(String[] cells) {
		// Copied, so later changes to the caller's array do not alter the table.
		d_rows.add(cells.clone());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String[] row : d_rows) {
			for (int m = 0; m < row.length; m++) {
				if (m > 0)
					sb.append('\t');
				// Null cells stay empty; tabs and newlines in a cell become spaces so they cannot
				// split columns or rows.
				if (row[m] != null)
					sb.append(row[m].replace('\t', ' ').replace('\n', ' '));
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
