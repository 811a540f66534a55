package results.nativebuffered.session;

import static results.Intl.intl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import thunderheadeng.geometry.AABox;

/**
 * Fire model results: the text index file (.smv) with the case name, the extents of its meshes and
 * the data files (slices, boundaries, particles, isosurfaces, smoke) it lists.
 */
public class FdsResults
{
	/** keywords whose next line names a data file */
	private static final Set<String> DATA_KEYWORDS = Set.of("SLCF", "SLCC", "SLCD", "SLCT", "BNDF", "BNDC", "BNDE", "PRT5", "ISOF", "ISOG", "TISOF", "SMOKF3D", "SMOKG3D", "PL3D");

	public final File smvFile;
	/** the case name (CHID) */
	public final String chid;
	/** the data files listed, in the folder of the index file */
	public final List<File> dataFiles;

	private final AABox d_bounds;

	private FdsResults(File smvFile, String chid, List<File> dataFiles, AABox bounds)
	{
		this.smvFile = smvFile;
		this.chid = chid;
		this.dataFiles = Collections.unmodifiableList(dataFiles);
		d_bounds = bounds;
	}

	/**
	 * Reads the index file. Data files it lists that are missing are reported in warnings.
	 */
	public static FdsResults read(File smvFile, List<String> warnings) throws IOException
	{
		if (!smvFile.isFile())
			throw new IOException(String.format(intl("Results file not found: %s"), smvFile));
		File dir = smvFile.getAbsoluteFile().getParentFile();
		String chid = null;
		List<File> dataFiles = new ArrayList<>();
		AABox bounds = new AABox();
		// ISO-8859-1 maps every byte to a character, so any byte in the file can be read without a
		// decoding error.
		try (BufferedReader br = Files.newBufferedReader(smvFile.toPath(), StandardCharsets.ISO_8859_1))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				// keywords start a line; their data follows on indented lines
				if (line.isEmpty() || Character.isWhitespace(line.charAt(0)))
					continue;
				// Only the first word of the line counts; the rest of a keyword line is ignored.
				String keyword = line.trim().split("\\s+")[0];
				if (keyword.equals("CHID"))
				{
					// The value line is consumed here, so it is never taken for a keyword even
					// when it starts in the first column.
					String next = br.readLine();
					if (next != null)
						chid = next.trim();
				}
				else if (keyword.equals("PDIM"))
				{
					// xmin xmax ymin ymax zmin zmax of a mesh
					String next = br.readLine();
					// A missing line gives no values, and the mesh is then skipped without a
					// warning.
					String[] vals = next == null ? new String[0] : next.trim().split("\\s+");
					try
					{
						// AABox takes the minimum corner then the maximum; the file gives min and
						// max per axis, hence indices 0, 2, 4 then 1, 3, 5. Lines with fewer than
						// six values are skipped.
						if (vals.length >= 6)
							bounds.add(new AABox(Double.parseDouble(vals[0]), Double.parseDouble(vals[2]), Double.parseDouble(vals[4]),
								Double.parseDouble(vals[1]), Double.parseDouble(vals[3]), Double.parseDouble(vals[5])));
					}
					catch (NumberFormatException e)
					{
						warnings.add(String.format(intl("%s: bad mesh extents: %s"), smvFile, next));
					}
				}
				else if (DATA_KEYWORDS.contains(keyword))
				{
					// A blank file name is skipped, but its line is still consumed.
					String next = br.readLine();
					if (next == null || next.trim().isEmpty())
						continue;
					File f = new File(dir, next.trim());
					// A missing data file is warned about and left out; it does not stop the
					// reading.
					if (f.exists())
						dataFiles.add(f);
					else
						warnings.add(String.format(intl("File not found: %s"), f));
				}
			}
		}
		// The CHID is the only entry required; bounds and data files may be absent.
		if (chid == null)
			throw new IOException(String.format(intl("%s is not a fire model results file: it has no CHID."), smvFile));
		// With no usable PDIM entries the box stays empty and the bounds are null.
		return new FdsResults(smvFile, chid, dataFiles, bounds.isValid() ? bounds : null);
	}

	/** the box around the meshes, or null if the file gives none */
	public AABox getBounds()
	{
		// A copy, so callers cannot change the stored box.
		return d_bounds == null ? null : new AABox(d_bounds);
	}
}
