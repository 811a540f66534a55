// Small replacement of the vendor interface thunderheadeng.io.streamsrc.IStreamSrc, written from its callers.
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of data that can be opened (again) as a stream.
 */
public interface IStreamSrc {
    /** A new stream over the data, from its start; the caller closes it. */
    InputStream open() throws IOException;
}
