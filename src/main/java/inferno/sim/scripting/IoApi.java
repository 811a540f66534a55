package inferno.sim.scripting;

import inferno.sim.KB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Input and output for scripts: printing, and reading and writing text files; relative file
 * names are taken in the simulation's folder.
 */
public class IoApi {
	public final ApiV1 v1;
	private final KB d_kb;

	public IoApi(KB kb) {
		d_kb = kb;
		v1 = new ApiV1();
	}

	private File resolve(String fileName) {
		File f = new File(fileName);
		// Absolute names, and every name when the simulation has no folder, are used as given;
		// relative ones then resolve against the process's working directory.
		if (f.isAbsolute() || d_kb.getParams().dir == null)
			return f;
		return new File(d_kb.getParams().dir, fileName);
	}

	public class ApiV1 {

		/** prints the text on the standard output */
		public void print(String text) {
			System.out.print(text);
		}

		/** prints the text and a line end on the standard output */
		public void println(String text) {
			System.out.println(text);
		}

		/** writes the text to the file, replacing it */
		public void writeFile(String fileName, String text) throws IOException {
			// Creates the file if missing and truncates an existing one, writing the text as
			// UTF-8.
			Files.writeString(resolve(fileName).toPath(), text, StandardCharsets.UTF_8);
		}

		/** adds the text at the end of the file */
		public void appendFile(String fileName, String text) throws IOException {
			// CREATE makes a missing file instead of failing.
			Files.writeString(resolve(fileName).toPath(), text, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}

		/** the whole text of the file */
		public String readFile(String fileName) throws IOException {
			// Malformed UTF-8 in the file throws an IOException rather than being replaced.
			return Files.readString(resolve(fileName).toPath(), StandardCharsets.UTF_8);
		}
	}
}
