package results.nativebuffered.session;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A binary time-history file of the simulator (.pfd occupants, .pfg geometry): its header and its
 * frame index. Layout, big-endian: int magic, int version, int flags, long position of the frame
 * index (0 while the simulator still writes the file), ..., and at the index: int frame count,
 * then per frame a float time and a long position of the frame's data.
 */
public class VisHistory implements Closeable
{
	/** "PVIS" */
	public static final int MAGIC = 0x50564953;

	public final File file;
	public final int version;
	public final int flags;

	private final RandomAccessFile d_file;
	private final boolean d_complete;
	private final float[] d_times;
	private final long[] d_positions;

	/**
	 * Opens the file and reads its header and frame index. A file without an index (its
	 * simulation did not finish) has no frames.
	 */
	public VisHistory(File file) throws IOException
	{
		this.file = file;
		d_file = new RandomAccessFile(file, "r");
		try
		{
			// RandomAccessFile reads big-endian, matching the layout.
			if (d_file.readInt() != MAGIC)
				throw new IOException(file + ": not a simulator history file");
			version = d_file.readInt();
			flags = d_file.readInt();
			long indexPos = d_file.readLong();
			// An index position of 0, or one at or past the end, marks an unfinished file. That
			// gives zero frames, not an error.
			d_complete = indexPos > 0 && indexPos < d_file.length();
			if (!d_complete)
			{
				d_times = new float[0];
				d_positions = new long[0];
				return;
			}
			d_file.seek(indexPos);
			// The index needs 4 bytes for the count plus 12 per frame; 12L keeps the sum in long
			// arithmetic. For example, 100 frames need 1204 bytes from indexPos.
			int count = d_file.readInt();
			// each entry is a float and a long
			if (count < 0 || indexPos + 4 + 12L * count > d_file.length())
				throw new IOException(file + ": damaged frame index");
			d_times = new float[count];
			d_positions = new long[count];
			for (int m = 0; m < count; m++)
			{
				d_times[m] = d_file.readFloat();
				d_positions[m] = d_file.readLong();
			}
		}
		catch (EOFException e)
		{
			// The constructor fails, so nobody else gets the handle; it is closed here before
			// rethrowing.
			d_file.close();
			throw new IOException(file + ": file is cut short", e);
		}
		catch (IOException | RuntimeException e)
		{
			d_file.close();
			throw e;
		}
	}

	/** true if the file has its frame index, i.e. its simulation finished writing it */
	public boolean isComplete()
	{
		return d_complete;
	}

	public int getFrameCount()
	{
		return d_times.length;
	}

	public double getTime(int frame)
	{
		// The stored float is widened to double.
		return d_times[frame];
	}

	/**
	 * @return the last frame whose time is at or before t (the first frame if t is earlier), or -1
	 *         if there are no frames
	 */
	public int findFrame(double t)
	{
		int lo = 0, hi = d_times.length - 1;
		if (hi < 0)
			return -1;
		while (lo < hi)
		{
			// Taking the upper middle (+1) makes lo = mid always advance. The lower middle would
			// loop forever when hi == lo + 1. The >>> keeps an overflowing sum non-negative.
			int mid = (lo + hi + 1) >>> 1;
			if (d_times[mid] <= t)
				lo = mid;
			else
				hi = mid - 1;
		}
		// This assumes the frame times ascend. A t before the first frame still gives 0.
		return lo;
	}

	/**
	 * @return the open file, positioned at the start of the frame's data; callers read it while
	 *         holding the lock of this object
	 */
	public RandomAccessFile seekFrame(int frame) throws IOException
	{
		// There is one file pointer shared by all callers, hence the lock rule above.
		d_file.seek(d_positions[frame]);
		return d_file;
	}

	@Override
	public void close() throws IOException
	{
		d_file.close();
	}
}
