package results.nativebuffered.session;

import static results.Intl.intl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;

import javax.vecmath.Point3d;

import common.io.pfr.PFRFile;
import common.io.pfr.PFRReader;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Simulator results: the results file (.pfr) and the files it names, with the occupant (.pfd) and
 * geometry (.pfg) histories opened for reading.
 */
public class PfrResults implements AutoCloseable
{
	/** the occupant history version whose frames {@link #readOccupants} reads */
	public static final int OCC_VERSION = 21;

	/** bytes of one terrain of an occupant frame: speed and a 3x4 matrix */
	private static final int TERRAIN_SIZE = 4 + 12 * 4;
	/**
	 * bytes of one occupant of a frame: id, location, orientation, terrain, speed, animation time
	 * and id, state, group, behavior, profile, color, humanoid, shapes, avatars, social distance,
	 * slow time
	 */
	private static final int OCC_SIZE = 4 + 12 + 16 + 4 + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 3 + 1 + 4 + 4 + 2 + 4 + 4;
	/** the most frames read to find the bounds of the occupants */
	private static final int BOUNDS_SAMPLES = 64;

	/** The occupants of a frame: their ids and locations (x, y, z for each). */
	public record Occupants(double time, int[] ids, float[] locs)
	{
		public int count()
		{
			return ids.length;
		}

		public Point3d getLocation(int ix)
		{
			return new Point3d(locs[3 * ix], locs[3 * ix + 1], locs[3 * ix + 2]);
		}
	}

	public final File pfrFile;
	public final TeciProps props;
	/** the files the results file names; null where it names none */
	public final File occHistFile, geomHistFile, meshFile, importGeomFile, viewsFile;
	/** null where the file is missing or unreadable */
	public final VisHistory occHistory, geomHistory;

	private final double[] d_timeRange;
	private AABox d_bounds;

	private PfrResults(File pfrFile, TeciProps props, List<String> warnings)
	{
		this.pfrFile = pfrFile;
		this.props = props;
		occHistFile = getFile(PFRFile.OCC_ANIM_PROP, warnings);
		geomHistFile = getFile(PFRFile.GEOM_ANIM_PROP, warnings);
		meshFile = getFile(PFRFile.MESH_PROP, warnings);
		importGeomFile = getFile(PFRFile.IMPORT_GEOM_PROP, warnings);
		viewsFile = getFile(PFRFile.VIEWS_PROP, warnings);

		occHistory = open(occHistFile, warnings);
		geomHistory = open(geomHistFile, warnings);
		// The history stays open despite the warning; hasOccupants() is what keeps its frames from
		// being read.
		if (occHistory != null && occHistory.version != OCC_VERSION)
			warnings.add(String.format(intl("%s: occupant history version %d is not supported; occupants are not shown."), occHistFile, occHistory.version));

		// the time range covers the frames of both histories
		double tmin = Double.POSITIVE_INFINITY, tmax = Double.NEGATIVE_INFINITY;
		// Either history may be missing or empty; each present one widens the range by its first
		// and last frame times.
		for (VisHistory hist : new VisHistory[] { occHistory, geomHistory })
		{
			if (hist == null || hist.getFrameCount() == 0)
				continue;
			tmin = Math.min(tmin, hist.getTime(0));
			tmax = Math.max(tmax, hist.getTime(hist.getFrameCount() - 1));
		}
		// With no frames in either history the range is 0 to 0.
		d_timeRange = tmin <= tmax ? new double[] { tmin, tmax } : new double[] { 0, 0 };
	}

	/**
	 * Reads the results file and opens the history files it names. Missing or unfinished files are
	 * reported in warnings; a results file that cannot be read throws.
	 */
	public static PfrResults read(File pfrFile, List<String> warnings) throws IOException
	{
		if (!pfrFile.isFile())
			throw new IOException(String.format(intl("Results file not found: %s"), pfrFile));
		TeciProps props = PFRReader.read(pfrFile);
		// A results file that names no occupant history is rejected outright; the other files are
		// optional.
		if (props.get(PFRFile.OCC_ANIM_PROP).isEmpty())
			throw new IOException(String.format(intl("%s is not a results file: it names no occupant history."), pfrFile));
		return new PfrResults(pfrFile, props, warnings);
	}

	/** The file the property names, relative to the results file. */
	private File getFile(TypedProp<String> prop, List<String> warnings)
	{
		// An empty name means the file is not used, and the field becomes null.
		String name = props.get(prop).trim();
		if (name.isEmpty())
			return null;
		File f = new File(name);
		// Relative names are resolved against the results file's folder, not the working
		// directory.
		if (!f.isAbsolute())
			f = new File(pfrFile.getAbsoluteFile().getParentFile(), name);
		// A missing file is still returned with a warning, so the name can be shown; open() then
		// gives null for it.
		if (!f.exists())
			warnings.add(String.format(intl("File not found: %s"), f));
		return f;
	}

	private static VisHistory open(File file, List<String> warnings)
	{
		if (file == null || !file.isFile())
			return null;
		try
		{
			VisHistory hist = new VisHistory(file);
			// An unfinished history is still opened, so the frames written so far can be shown.
			if (!hist.isComplete())
				warnings.add(String.format(intl("%s is incomplete: its simulation did not finish."), file));
			return hist;
		}
		catch (IOException e)
		{
			warnings.add(e.getMessage());
			return null;
		}
	}

	/** the first and last time of the results, in seconds */
	public double[] getTimeRange()
	{
		// A copy, so callers cannot change the stored range.
		return d_timeRange.clone();
	}

	/** true if the occupants of the frames can be read */
	public boolean hasOccupants()
	{
		// A history of another version may be open; its frames are never read.
		return occHistory != null && occHistory.version == OCC_VERSION && occHistory.getFrameCount() > 0;
	}

	/**
	 * @return the occupants at time t (of the last frame at or before it), or null if the occupants
	 *         cannot be read
	 */
	public Occupants readOccupantsAt(double t) throws IOException
	{
		return hasOccupants() ? readOccupants(occHistory.findFrame(t)) : null;
	}

	/**
	 * Reads the occupants of a frame of the occupant history.
	 */
	public Occupants readOccupants(int frame) throws IOException
	{
		// seekFrame moves a file position shared by all readers, so the seek and the reads must
		// not interleave between threads.
		synchronized (occHistory)
		{
			RandomAccessFile in = occHistory.seekFrame(frame);
			// A frame holds a terrain count, that many 52-byte terrains (skipped here), an
			// occupant count, then 83 bytes per occupant.
			int nterrains = in.readInt();
			in.seek(in.getFilePointer() + (long) nterrains * TERRAIN_SIZE);
			int count = in.readInt();
			if (count < 0 || nterrains < 0)
				throw new IOException(String.format(intl("%s: damaged frame %d"), occHistory.file, frame));
			// For example, 1000 occupants take 83000 bytes, read in a single call.
			byte[] data = new byte[count * OCC_SIZE];
			in.readFully(data);
			// ByteBuffer defaults to big-endian, the same order RandomAccessFile uses for readInt.
			ByteBuffer buf = ByteBuffer.wrap(data);
			int[] ids = new int[count];
			float[] locs = new float[3 * count];
			for (int m = 0; m < count; m++)
			{
				// Only the first 16 bytes of each occupant are read: the id, then x, y and z as
				// floats.
				int pos = m * OCC_SIZE;
				ids[m] = buf.getInt(pos);
				locs[3 * m] = buf.getFloat(pos + 4);
				locs[3 * m + 1] = buf.getFloat(pos + 8);
				locs[3 * m + 2] = buf.getFloat(pos + 12);
			}
			return new Occupants(occHistory.getTime(frame), ids, locs);
		}
	}

	/**
	 * @return the box around the occupant locations over the frames (a sample of them in long
	 *         results), or null if there are none
	 */
	public synchronized AABox getBounds() throws IOException
	{
		if (d_bounds == null && hasOccupants())
		{
			AABox bounds = new AABox();
			int nframes = occHistory.getFrameCount();
			// For example, 1000 frames give a step of 15, reading frames 0 to 990 (67 of them)
			// plus the last. Under 64 frames, every frame is read.
			int step = Math.max(1, nframes / BOUNDS_SAMPLES);
			for (int frame = 0; frame < nframes; frame += step)
				addBounds(bounds, readOccupants(frame));
			// The step rarely lands on the last frame, so it is always read as well.
			addBounds(bounds, readOccupants(nframes - 1));
			// Only a valid box is kept, so when no occupants are found the frames are read again
			// on the next call.
			if (bounds.isValid())
				d_bounds = bounds;
		}
		return d_bounds == null ? null : new AABox(d_bounds);
	}

	private static void addBounds(AABox bounds, Occupants occs)
	{
		for (int m = 0; m < occs.count(); m++)
			bounds.add(occs.getLocation(m));
	}

	@Override
	public void close() throws IOException
	{
		if (occHistory != null)
			occHistory.close();
		if (geomHistory != null)
			geomHistory.close();
	}
}
