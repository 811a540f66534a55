// Plain stand-in for the geometry loader that the FDS/PSM import takes from another program (a jar
// of that program) at run time. This build has no such loader: the jar can be checked, but loading
// a model fails with an IOException that says so.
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

    public IPyroDataStore loadFDS(Frame parent, String filename, PyroLoadOptions options) throws IOException {
        throw notAvailable(filename);
    }

    private IOException notAvailable(String filename) {
        return new IOException(String.format(
                "Cannot import %s: the geometry loader of the fire-model program (%s) is not part of this build.",
                filename, d_jar));
    }
}
