// Small replacement of the vendor class thunderheadeng.util.BitOptions, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

/** Options held as bits of an int. */
public class BitOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private int d_bits;

    public BitOptions(int bits) {
        d_bits = bits;
    }

    /** True if all the bits of the option are set. */
    public boolean get(int option) {
        return (d_bits & option) == option && option != 0;
    }
}
