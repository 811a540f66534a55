// The geometry loader that the FDS/PSM import takes from another program (a jar of that program)
// at run time, written from its callers. Reading an .fds file is a small working replacement (its
// obstructions, see FdsObstructions); the jar can be checked, but loading that program's own model
// format (.psm) is a plain stand-in that fails with an IOException that says so.
package pyroloader;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.jar.JarFile;

public class PyroLoader {
    private final String d_jar;

    private PyroLoader(String jar) {
        d_jar = jar;
    }

    /** The loader of the given jar. */
    public static PyroLoader get(String jar) {
        return new PyroLoader(jar);
    }

    /** Checks that the jar exists and is a readable jar file. */
    public void validate() throws IOException {
        if (d_jar == null || !new File(d_jar).isFile())
            throw new FileNotFoundException(String.valueOf(d_jar));
        try (JarFile jf = new JarFile(d_jar)) {
            jf.getManifest();
        }
    }

    public IPyroDataStore loadPyroSim(Frame parent, String filename, PyroLoadOptions options) throws IOException {
        throw notAvailable(filename);
    }

    /** The obstructions of the .fds file, as boxes. */
    public IPyroDataStore loadFDS(Frame parent, String filename, PyroLoadOptions options) throws IOException {
        return new FdsObstructions(filename);
    }

    private IOException notAvailable(String filename) {
        return new IOException(String.format(
                "Cannot import %s: the geometry loader of the fire-model program (%s) is not part of this build.",
                filename, d_jar));
    }
}
