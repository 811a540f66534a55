/*
 * Collects column header descriptions and writes them as five CSV header rows: description, object
 * name, results id, quantity and unit, with one cell per column in each row. Columns are added
 * with addCol in output order. flushTo writes the rows and then empties the list, so columns must
 * be added again before the next flush.
 */
package inferno.sim.output;

import inferno.io.CSVWriter;
import inferno.sim.output.WriterIntl.IColHeader;

import java.util.ArrayList;

public class HeaderWriterFiveRow {
	private ArrayList<FiveRowHeader> d_headers;
		
	
	private class FiveRowHeader {
		final String description;
		final String quantity;
		final String unit;
		final Long resultsId;
		final String objectName;

		FiveRowHeader(String description, String quantity, String unit, Long resultsId, String objectName) {
			this.description = description;
			this.quantity = quantity;
			this.unit = unit;
			this.resultsId = resultsId;
			this.objectName = objectName;
		}		
	}
	
	public HeaderWriterFiveRow(int capacity) {
		d_headers = new ArrayList<FiveRowHeader>(capacity);
	}
	
	public void addCol(String description, String quantity, String unit, Long resultsId, String objectName) {
		d_headers.add(new FiveRowHeader(description, quantity, unit, resultsId, objectName));
	}

	/**
	 * The shorter overloads leave the remaining fields null, and flushTo passes those nulls to the
	 * writer unchanged.
	 */
	public void addCol(String description) {
		d_headers.add(new FiveRowHeader(description, null, null, null, null));
	}

	public void addCol(String description, String quantity) {
		d_headers.add(new FiveRowHeader(description, quantity, null, null, null));
	}
	
	public void addCol(String description, String quantity, String unit) {
		d_headers.add(new FiveRowHeader(description, quantity, unit, null, null));
	}	

	public void addCol(IColHeader header) {
		// Quantity and unit come from the header's fileStr values, and the results id and object
		// name are left null.
		d_headers.add(new FiveRowHeader(header.desc().fileStr, header.quantity().fileStr, header.unit().fileStr, null, null));
	}
	
	public void addCol(IColHeader header, Long resultsId, String objectName) {
		d_headers.add(new FiveRowHeader(header.desc().fileStr, header.quantity().fileStr, header.unit().fileStr, resultsId, objectName));
	}
	
	public void flushTo(CSVWriter writer) {
		// Only the description row is escaped; the other four rows are added as they are.
		for (FiveRowHeader header : d_headers) { writer.add(CSVWriter.escape(header.description)); }
		writer.nextRow();
		for (FiveRowHeader header : d_headers) { writer.add(header.objectName); }
		writer.nextRow();
		for (FiveRowHeader header : d_headers) { writer.add(header.resultsId); }
		writer.nextRow();
		for (FiveRowHeader header : d_headers) { writer.add(header.quantity); }
		writer.nextRow();
		for (FiveRowHeader header : d_headers) { writer.add(header.unit); }
		writer.nextRow();
		// Clearing the list lets the same instance build another header block.
		d_headers.clear();
	}
}
