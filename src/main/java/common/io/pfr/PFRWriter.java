/*
 * Writes a UTF-8 results file of key=value lines: the current format version and the paths of the
 * animation, mesh, imported geometry and views files, each made relative to the results file.
 * Entries are gathered in insertion order so the version line comes first, and null values are
 * never stored.
 */
package common.io.pfr;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.util.TypedProp;

public class PFRWriter {

	/**
	 * Create the results file, which keeps track of the other files
	 *
	 * @param dirName directory of the input file
	 * @param saveFileName the results file to write
	 */
	public static void createResultsFiles(
		final String dirName,
		final String inputFileName,
		final String saveFileName,
		final String occAnimFileName,
		final String geomAnimFileName,
		final String geomFileName,
		final String viewsFileName)
	throws IOException {

		// The mesh entry refers to the resolved input file itself.
		File
		inputFile = FileUtil.getInputFn(new File(dirName), inputFileName),
		saveFile = new File(saveFileName),
		occAnimFile = new File(occAnimFileName),
		geomAnimFile = new File(geomAnimFileName),
		meshFile = inputFile,
		geomFile = new File(geomFileName),
		viewsFile = new File(viewsFileName);

		// collect props
		Map<String,String> props = new LinkedHashMap<>();
		
		set(props, PFRFile.VERSION, PFRFile.Version.curr().ordinal());
		set(props, PFRFile.OCC_ANIM_PROP, getPath(saveFile, occAnimFile));
		set(props, PFRFile.GEOM_ANIM_PROP, getPath(saveFile, geomAnimFile));
		set(props, PFRFile.MESH_PROP, getPath(saveFile, meshFile));
		
		// The imported geometry and views entries are written only when those files exist on disk.
		if (geomFile.exists()) {
			set(props, PFRFile.IMPORT_GEOM_PROP, getPath(saveFile, geomFile));
		}
		
		if (viewsFile.exists()) {
			set(props, PFRFile.VIEWS_PROP, getPath(saveFile, viewsFile));
		}
		
		// save props
		try (PrintWriter writer = IOUtil.newPrintWriterUTF8(saveFile)) {

			for (Map.Entry<String,String> entry : props.entrySet()) {

				if (entry.getValue() == null) {
					continue;
				}

				// escape leading whitespace with a backslash
				String val = entry.getValue();
				// A properties loader drops leading tab, form feed or space from a value, so a
				// backslash keeps it; for example " a" is written as "\ a".
				if (!val.isEmpty() && isws(val.charAt(0))) {
					val = '\\' + val;
				}

				// Lines end in "\n" on every platform.
				writer.printf("%s=%s\n", entry.getKey(), val);
			}
		}
	}

	private static boolean isws(char c) {

		switch (c) {
			case '\t':
			case '\f':
			case ' ':
				return true;
			default:
				return false;
		}
	}

	private static <T> void set(Map<String,String> props, TypedProp<T> prop, T value) {

		if (value != null) {
			props.put(prop.key.toString(), value.toString());
		}
	}

	/**
	 * Returns null for a null file, which set then leaves out of the map.
	 */
	private static String getPath(File saveFile, File file) {

		if (file == null) {
			return null;
		}

		return FilenameManager.getRelativeFilename(saveFile, file, true);
	}
}
