package inferno.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes comma-separated rows: cells are added one by one and nextRow ends the row. Cells are
 * written as given; use {@link #escape(String)} for text that may hold commas or quotes.
 * <p>
 * The writer is serializable with the simulation: its target is kept when it is serializable
 * (such as a {@link SerializedOutputStream} or a serializable stream around one) and reopened
 * after reading.
 */
public class CSVWriter implements Serializable, AutoCloseable
{
	private static final long serialVersionUID = 1L;

	private static final String SEP = ",";
	private static final String EOL = "\n";

	/** The stream written to, kept only if it is serializable. */
	private Object d_target;
	private transient PrintWriter d_out;
	/** The cells of the row being built. */
	private StringBuilder d_row = new StringBuilder();
	private boolean d_rowEmpty = true;

	public CSVWriter()
	{
	}

	/** Writes to the stream (UTF-8). */
	public void open(OutputStream out)
	{
		// A stream that is not serializable is dropped here. After deserializing, the writer then
		// has no output, and nextRow discards rows.
		d_target = out instanceof Serializable ? out : null;
		// No autoflush: text reaches the stream only on flush or close.
		d_out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), false);
	}

	/** Writes to the writer. */
	public void open(Writer out)
	{
		d_target = out instanceof Serializable ? out : null;
		// A given PrintWriter is used directly, so close() closes the caller's writer too.
		d_out = out instanceof PrintWriter ? (PrintWriter) out : new PrintWriter(out, false);
	}

	private void cell(String s)
	{
		// Separator before every cell but the first; an empty first cell still counts as a cell.
		if (!d_rowEmpty) d_row.append(SEP);
		d_row.append(s);
		d_rowEmpty = false;
	}

	public void add(String s)
	{
		// null becomes an empty cell so later columns stay aligned.
		cell(s == null ? "" : s);
	}

	/** Adds the value's text (for column headers, their file text). */
	public void add(Object o)
	{
		cell(o == null ? "" : o.toString());
	}

	public void add(int v)
	{
		cell(Integer.toString(v));
	}

	public void add(long v)
	{
		cell(Long.toString(v));
	}

	public void add(boolean v)
	{
		cell(Boolean.toString(v));
	}

	public void add(double v)
	{
		cell(Double.toString(v));
	}

	/** Adds the value with the given number of decimal digits. */
	public void add(double v, int digits)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
			cell(Double.toString(v));
		else
			cell(String.format(Locale.US, "%." + digits + "f", v));
	}

	/** Adds the value (empty if null) with the given number of decimal digits. */
	public void add(Double v, int digits)
	{
		if (v == null) addEmpty();
		else add(v.doubleValue(), digits);
	}

	public void addEmpty()
	{
		cell("");
	}

	/** Ends the current row and writes it. */
	public void nextRow()
	{
		// Before open, or after close, rows are built and then dropped.
		if (d_out != null) d_out.print(d_row.append(EOL));
		d_row.setLength(0);
		d_rowEmpty = true;
	}

	public void flush()
	{
		if (d_out != null) d_out.flush();
	}

	@Override
	public void close()
	{
		if (d_out != null) d_out.close();
		d_out = null;
		// Clearing the target means a closed writer is not reopened after deserializing.
		d_target = null;
	}

	/**
	 * The text as one CSV cell: quoted (with quotes doubled) if it holds a comma, a quote or a
	 * line break, else unchanged.
	 */
	public static String escape(String s)
	{
		if (s == null) return "";
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
		return '"' + s.replace("\"", "\"\"") + '"';
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Pushes buffered text to the target before it is serialized. The unfinished row is saved
		// with the object.
		flush();
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Rewrapped as open does, with UTF-8 for streams and a given PrintWriter reused.
		if (d_target instanceof OutputStream)
			d_out = new PrintWriter(new OutputStreamWriter((OutputStream) d_target, StandardCharsets.UTF_8), false);
		else if (d_target instanceof Writer)
			d_out = d_target instanceof PrintWriter ? (PrintWriter) d_target : new PrintWriter((Writer) d_target, false);
	}
}
