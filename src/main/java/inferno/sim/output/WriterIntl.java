package inferno.sim.output;

import java.util.Arrays;
import java.util.Collection;

import merlin.Intl;

import thunderheadeng.util.theUtil;

public class WriterIntl {
	/*
	 * A wrapper for column header strings
	 * Stores both the file string and its internationalized form
	 */
	public static class ColHeaderString {
		/**
		 * fileStr is written to files so output stays language-independent; intlStr is the
		 * translated form for display.
		 */
		public final String fileStr, intlStr;
		public ColHeaderString() { this(""); }	//use an empty string
		public ColHeaderString(String fileStr) {
			this.fileStr = fileStr;
			this.intlStr = Intl.intl(fileStr);
		}
		@Override public String toString() { return fileStr; }	//always the file-save string
	}
	
	public static interface IColHeader {
		public ColHeaderString desc();
		public ColHeaderString quantity();
		public ColHeaderString unit();
		
		/**
		 * Empty parts are dropped, so a header with no unit yields only two strings.
		 */
		public default Collection<ColHeaderString> all() {
			return theUtil.filter(
					Arrays.asList(desc(), quantity(), unit()),
					s -> !s.fileStr.isEmpty()
			);
		}
	}
	
	public static ColHeaderString intl(String fileStr) {
		return new ColHeaderString(fileStr);
	}
}
