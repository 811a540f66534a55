package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads simulation snapshots written by {@link InfernoOOS}. Output files named in the snapshot
 * are moved to the folder of the snapshot file if the run's folder has moved since.
 */
public class InfernoOIS extends ObjectInputStream {

	/**
	 * The snapshot file given here is used only by adjustOutputPath, and it may be null, in which
	 * case paths are never moved.
	 */
	private final File d_snapshotFile;
	private boolean d_headerRead = false;
	private int d_version = -1;
	/** The folder the run wrote its output to when the snapshot was made. */
	private String d_origOutDir = null;

	public InfernoOIS(InputStream in, File snapshotFile) throws IOException {
		super(in);
		d_snapshotFile = snapshotFile;
	}

	private void readHeader() throws IOException {
		if (d_headerRead) return;
		// Set before reading, so a failed read is not retried; the version then stays -1 and the
		// snapshot counts as unsupported.
		d_headerRead = true;
		d_version = readInt();
		// The folder is read only for the current version; otherwise it stays null and
		// adjustOutputPath returns paths unchanged.
		if (d_version == InfernoOOS.SNAPSHOT_VERSION) d_origOutDir = readUTF();
	}

	/** True if the snapshot has a version this program reads. */
	public boolean canOpenVersion() throws IOException {
		readHeader();
		return d_version == InfernoOOS.SNAPSHOT_VERSION;
	}

	public Engine readSnapshot() throws IOException, ClassNotFoundException {
		if (!canOpenVersion())
			throw new IOException("Unsupported snapshot version " + d_version);
		return (Engine) readObject();
	}

	/**
	 * The path of an output file read from a snapshot: if the stream reads a snapshot file whose
	 * folder differs from the run's original output folder, a path in (or under) that folder is
	 * moved to the snapshot's folder. Other paths are returned as they are.
	 */
	public static String adjustOutputPath(ObjectInputStream in, String path) {
		if (path == null || !(in instanceof InfernoOIS)) return path;
		InfernoOIS ois = (InfernoOIS) in;
		if (ois.d_snapshotFile == null || ois.d_origOutDir == null || ois.d_origOutDir.isEmpty()) return path;
		File newDir = ois.d_snapshotFile.getAbsoluteFile().getParentFile();
		if (newDir == null) return path;
		String origDir = ois.d_origOutDir;
		String abs = new File(path).getAbsolutePath();
		// The separator keeps a sibling folder that shares the prefix from matching: with origDir
		// "/runs/a", "/runs/ab/x" is left alone.
		if (newDir.getPath().equals(origDir) || !abs.startsWith(origDir + File.separator)) return path;
		// E.g. origDir "/runs/a", snapshot in "/copy": "/runs/a/out/log.csv" becomes
		// "/copy/out/log.csv".
		return new File(newDir, abs.substring(origDir.length() + 1)).getPath();
	}
}
