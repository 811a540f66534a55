/*
 * Holds two fixed sets of column headers, one for door CSV output and one for room CSV output.
 * Each column supplies only a description, and its quantity and unit are always empty. The room
 * set repeats the first three door columns: time, remaining total and exited total.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;

public class LegacyCsvHeaders {
	public enum LegacyDoorHeader implements IColHeader {
		TIME(			intl("time(s)")),
		REMAINING_TOTAL(intl("Remaining (Total)")),
		EXITED_TOTAL(	intl("Exited (Total)")),
		WIDTH(			intl("width(m)")),
		TOTAL_BOUNDARY(	intl("total boundary(m)")),
		Q(				intl("(Q)"));
		
		public final ColHeaderString desc;
		private LegacyDoorHeader(ColHeaderString desc) { this.desc = desc; }
		@Override
		public String toString() { return desc.toString(); }
		@Override
		public ColHeaderString desc() { return desc; }
		/**
		 * A new empty string is built on each call rather than shared between calls.
		 */
		@Override
		public ColHeaderString quantity() { return new ColHeaderString(""); }
		@Override
		public ColHeaderString unit() { return new ColHeaderString(""); }
	}
	
	public enum LegacyRoomHeader implements IColHeader {
		TIME(			intl("time(s)")),
		REMAINING_TOTAL(intl("Remaining (Total)")),
		EXITED_TOTAL(	intl("Exited (Total)"));
		
		public final ColHeaderString desc;
		private LegacyRoomHeader(ColHeaderString desc) { this.desc = desc; }
		@Override
		public String toString() { return desc.toString(); }
		@Override
		public ColHeaderString desc() { return desc; }
		@Override
		public ColHeaderString quantity() { return new ColHeaderString(""); }
		@Override
		public ColHeaderString unit() { return new ColHeaderString(""); }
	}
	
}
