package inferno.sim;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opening and closing the simulator's text output files.
 */
public class Output {
	private static final Logger LOGGER = Logger.getLogger(Output.class.getName());

	private Output() {}

	/** a UTF-8 text stream writing (buffered) to the file, which is created or emptied */
	public static PrintStream openTxtStream(String fileName) throws FileNotFoundException {
		// Autoflush is off, so text reaches the file only on flush or close.
		return new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName)), false, StandardCharsets.UTF_8);
	}

	/** a UTF-8 text stream writing to the output stream */
	public static PrintStream openTxtStream(OutputStream out) throws FileNotFoundException {
		// Adds no buffering of its own. The charset constructor opens no file, so the throws
		// clause is never met here.
		return new PrintStream(out, false, StandardCharsets.UTF_8);
	}

	/** closes the stream, logging (not throwing) a failure; null is ignored */
	public static void close(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			// The failure is logged as a warning and the call returns normally.
			LOGGER.log(Level.WARNING, "Unable to close output: " + e.getMessage(), e);
		}
	}
}
