// Small replacement of the vendor class thunderheadeng.io.CompareFiles, written from its callers.
package thunderheadeng.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class CompareFiles {

    /** Whether the two files hold the same bytes. */
    public static boolean equalsFiles(Path a, Path b) throws IOException {
        if (Files.size(a) != Files.size(b))
            return false;
        try (InputStream ia = new BufferedInputStream(Files.newInputStream(a));
             InputStream ib = new BufferedInputStream(Files.newInputStream(b))) {
            int ca;
            do {
                ca = ia.read();
                if (ca != ib.read())
                    return false;
            } while (ca != -1);
            return true;
        }
    }
}
