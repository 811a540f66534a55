/*
 * Writes a CSV of measurement-region data: three header rows holding names, quantities and units,
 * then one row per writeFrame call with the time and, for each region, its density, velocity,
 * optional seek velocity and count. The header and frame rows order their columns the same way:
 * Header declaration order within each region, and regions in the order getDensityRegions returns
 * them. Both calls must therefore see the same regions for cells to line up under their headers.
 * Seek velocity columns appear only when measurement_region_seekspeed is set.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.MeasurementRegion;
import inferno.data2.MeasurementRegion.Data;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MeasurementRegionWriter implements Serializable, Closeable {
	static final long serialVersionUID = 1L;
	
	private SerializedOutputStream d_stream;
	private final CSVWriter d_out;
	/**
	 * Set once from the parameters; writeHeader and writeFrame both read it, so the two produce
	 * the same column set.
	 */
	private boolean d_seekSpeed;
	
	public enum Header implements IColHeader {
		TIME(		intl("Time"),
					intl("Time"),
					intl("s"),
					d -> d.time),
		/**
		 * A null description marks a column repeated for each region, whose name cell is the
		 * region name instead.
		 */
		DENSITY(	null,
					intl("Density"),
					intl("pers/m2"),
					d -> d.density),
		VELOCITY(	null,
					intl("Velocity"),
					intl("m/s"),
					d -> d.velocity),
		SEEKVEL(	null,
					intl("SeekVelocity"),
					intl("m/s"),
					d -> d.seekVelocity),
		COUNT(		null,
					intl("Count"),
					intl("pers"),
					d -> d.count);	//occupant count
		
		public final ColHeaderString desc;
		public final ColHeaderString quantity;
		public final ColHeaderString unit;
		public final ToDoubleFunction<Data> getData; 
		private Header(ColHeaderString desc, ColHeaderString quantity, ColHeaderString unit, ToDoubleFunction<Data> getData) {
			this.desc = desc; this.quantity = quantity; this.unit = unit; this.getData = getData;
		}
		@Override
		public String toString() { return desc.toString(); }
		@Override
		public final ColHeaderString desc() { return desc != null ? desc : new ColHeaderString(); }
		@Override
		public ColHeaderString quantity() { return quantity; }
		@Override
		public ColHeaderString unit() { return unit; }
	}
	
	private static class Column {
		public final String name;
		public final Header header;
		public Column(String name, Header header) {	this.name = name; this.header = header; }
		/**
		 * The column's name cell is the header's own description, as used for the single time
		 * column.
		 */
		public Column(Header header) { this(header.desc.fileStr, header); }
	}
	
	public MeasurementRegionWriter(Param p) {
		// A snapshot base of "run1" gives "run1_measurement-regions.csv".
		String fn = String.format("%s_measurement-regions.csv", p.out_snapshot_base);
		d_stream = new SerializedOutputStream(fn);
		d_out = new CSVWriter();
		d_seekSpeed = p.measurement_region_seekspeed;
	}
	
	public void open() throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_stream));
	}
	@Override
	public void close() throws IOException {
		d_out.close();
	}
	
	public void writeHeader(KB kb) {
		List<Column> columns = new ArrayList<>();
		columns.add(new Column(Header.TIME));
		kb.getDensityRegions().forEach(region -> {
			for(Header h : Header.values()) {
				// With two regions this gives 1 + 2 × 4 = 9 columns when seek speed is on, and 1 +
				// 2 × 3 = 7 when it is off.
				if (h == Header.SEEKVEL && !d_seekSpeed) continue;
				if (h.desc == null) {
					columns.add(new Column(region.name, h));
				}
			}
		});
		for(Column c : columns) {
			d_out.add(c.name);
		}
		d_out.nextRow();
		for(Column c : columns) {
			d_out.add(c.header.quantity.fileStr);
		}
		d_out.nextRow();
		for(Column c : columns) {
			d_out.add(c.header.unit.fileStr);
		}
		d_out.nextRow();
		d_out.flush();
	}
	public void writeFrame(KB kb, double t) {
		
		// The time and every data cell are added with 2 as the second argument.
		d_out.add(t, 2);
		List<Header> dataHeaders = Stream.of(Header.values())
				.filter(h -> h.desc == null)
				.filter(h -> d_seekSpeed || h != Header.SEEKVEL)
				.collect(Collectors.toList());
		for(MeasurementRegion region : kb.getDensityRegions()) {
			// Each region's cells are read from its data in the same header order that writeHeader
			// used.
			dataHeaders.stream()
				.mapToDouble(h -> h.getData.applyAsDouble(region.data))
				.forEach(d -> d_out.add(d, 2));
		}
		d_out.nextRow();
		d_out.flush();
	}//end writeFrame()
}//end class
