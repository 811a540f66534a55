package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes simulation snapshots: a header (snapshot version and the folder the run writes its
 * output to) followed by the serialized engine.
 */
public class InfernoOOS extends ObjectOutputStream {

	/** Version of the snapshot format; snapshots of other versions cannot be opened. */
	public static final int SNAPSHOT_VERSION = InputFileVersion.CURR_VERSION;

	public InfernoOOS(OutputStream out) throws IOException {
		super(out);
	}

	public void writeSnapshot(Engine engine) throws IOException {
		// The order (int version, UTF folder, then the engine) must match InfernoOIS.readHeader
		// and readSnapshot.
		writeInt(SNAPSHOT_VERSION);
		File outDir = new File(engine.getParam().out_snapshot_base).getAbsoluteFile().getParentFile();
		// An empty folder is read back as "no folder", so no output paths are moved on resume.
		writeUTF(outDir != null ? outDir.getPath() : "");
		writeObject(engine);
	}
}
