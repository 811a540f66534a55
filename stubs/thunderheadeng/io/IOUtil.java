// Small replacement of the vendor class thunderheadeng.io.IOUtil, written from its callers.
package thunderheadeng.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class IOUtil {

    /** A buffered UTF-8 writer to the given file, created or truncated. */
    public static PrintWriter newPrintWriterUTF8(File file) throws IOException {
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8)));
    }

    public static PrintWriter newPrintWriterUTF8(String filename) throws IOException {
        return newPrintWriterUTF8(new File(filename));
    }
}
