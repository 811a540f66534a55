// Small replacement of the vendor's file stream source in thunderheadeng.io.streamsrc, written from its callers.
package thunderheadeng.io.streamsrc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Data in a file. */
public class FileStreamSrc implements IStreamSrc {
    private final File d_file;

    public FileStreamSrc(File file) {
        d_file = file;
    }

    @Override
    public InputStream open() throws IOException {
        return new BufferedInputStream(Files.newInputStream(d_file.toPath()));
    }
}
