package inferno.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * An output file that is saved with simulation snapshots. The file is created at the first
 * write. Saving records how much has been written; reading (when a snapshot is resumed) cuts
 * the file back to that length and goes on appending, so the file matches the resumed run.
 */
public class SerializedOutputStream extends OutputStream implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String d_filename;
	/** Bytes written so far. */
	private long d_length;
	private transient OutputStream d_out;
	private transient boolean d_closed;

	public SerializedOutputStream(String filename)
	{
		d_filename = filename;
	}

	public String getFilename()
	{
		return d_filename;
	}

	private OutputStream out() throws IOException
	{
		if (d_closed) throw new IOException("Stream closed: " + d_filename);
		if (d_out == null)
		{
			File f = new File(d_filename);
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			// resume: keep what was written up to the snapshot, and append after it
			boolean append = d_length > 0 && f.exists();
			if (append)
			{
				try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
				{
					// Cut back to the length saved with the snapshot; a file already shorter keeps
					// its length, and counting goes on from there.
					raf.setLength(Math.min(raf.length(), d_length));
					d_length = raf.length();
				}
			}
			else
			{
				d_length = 0;
			}
			d_out = new FileOutputStream(f, append);
		}
		return d_out;
	}

	@Override
	public synchronized void write(int b) throws IOException
	{
		out().write(b);
		// d_length counts every byte passed on; it is the length saved in the snapshot and
		// restored on resume.
		d_length++;
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		out().write(b, off, len);
		d_length += len;
	}

	@Override
	public synchronized void flush() throws IOException
	{
		if (d_out != null) d_out.flush();
	}

	@Override
	public synchronized void close() throws IOException
	{
		if (d_out != null) d_out.close();
		d_out = null;
		// d_closed is transient, so a copy read from a snapshot can write again.
		d_closed = true;
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		// Flushed first so the bytes counted in d_length are in the file when the snapshot records
		// that length.
		flush();
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Works only while the snapshot is read through an InfernoOIS; with any other stream the
		// name stays as saved.
		d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
		// the file is reopened (and cut back to d_length) at the next write
	}
}
