// Small replacement of the vendor class thunderheadeng.io.CopyFile, written from its callers.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CopyFile {

    /** Copies src to target, replacing target if it exists. */
    public static void copy(File src, File target) throws IOException {
        Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
