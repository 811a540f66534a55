// Small replacement of the vendor interface thunderheadeng.io.nativexfer.INativeStream, written from its callers.
package thunderheadeng.io.nativexfer;

import java.io.DataOutput;

/**
 * The data stream to the native side. Writes do not fail, so they throw no IOException.
 */
public interface INativeStream extends DataOutput {
    @Override
    void writeInt(int v);

    @Override
    void writeLong(long v);

    @Override
    void writeBoolean(boolean v);

    @Override
    void writeFloat(float v);

    void writeFloats(float[] v);

    void writeBooleans(boolean[] v);

    /** Writes a string in the native side's own form (length, then chars). */
    void writeString(String s);
}
