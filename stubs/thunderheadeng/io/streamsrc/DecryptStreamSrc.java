// Plain stand-in for the vendor class thunderheadeng.io.streamsrc.DecryptStreamSrc: the vendor's
// encryption of embedded data is not known here, so the data passes through unchanged (the
// stand-in geometry loader in pyroloader embeds nothing encrypted).
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

public class DecryptStreamSrc implements IStreamSrc {
    private final IStreamSrc d_src;

    public DecryptStreamSrc(IStreamSrc src) {
        d_src = src;
    }

    @Override
    public InputStream open() throws IOException {
        return d_src.open();
    }
}
