// Small replacement of the vendor class thunderheadeng.io.streamsrc.ByteArrayStreamSrc, written from its callers.
package thunderheadeng.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Data held in memory. */
public class ByteArrayStreamSrc implements IStreamSrc {
    private final byte[] d_data;

    public ByteArrayStreamSrc(byte[] data) {
        d_data = data;
    }

    @Override
    public InputStream open() {
        return new ByteArrayInputStream(d_data);
    }
}
