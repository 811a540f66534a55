// Small replacement of the vendor class thunderheadeng.io.FileSystem, written from its callers.
package thunderheadeng.io;

import java.io.File;
import java.io.FileNotFoundException;

import thunderheadeng.io.streamsrc.FileStreamSrc;
import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * Access to files as stream sources.
 */
public class FileSystem {
    public static final FileSystem INSTANCE = new FileSystem();

    /** Tries the name as given. */
    public static final int SEARCH_AS_IS = 1;
    /** Tries the name inside the current folder. */
    public static final int SEARCH_CWD = 2;

    /**
     * The file of the given name as a stream source, looked for as the flags say (SEARCH_AS_IS,
     * SEARCH_CWD).
     */
    public IStreamSrc getStreamSrc(String filename, int searchFlags) throws FileNotFoundException {
        File f = new File(filename);
        if ((searchFlags & SEARCH_AS_IS) != 0 && f.isFile())
            return new FileStreamSrc(f);
        if ((searchFlags & SEARCH_CWD) != 0) {
            File local = new File(System.getProperty("user.dir"), f.getName());
            if (local.isFile())
                return new FileStreamSrc(local);
        }
        throw new FileNotFoundException(filename);
    }
}
