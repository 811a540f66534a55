// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

import java.awt.Color;

/** A texture of a surface: an image file (or its embedded data) and how it is applied. */
public class PyroTexture {
    public enum Mode { BLEND, DECAL, MODULATE, REPLACE }

    public enum Wrap { CLAMP, CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }

    public final String filename;
    public final byte[] data;
    public final Mode mode;
    public final Wrap wrapS, wrapT;
    public final Color borderColor;
    public final String uvset;

    public PyroTexture(String filename, byte[] data, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor, String uvset) {
        this.filename = filename;
        this.data = data;
        this.mode = mode;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        this.borderColor = borderColor;
        this.uvset = uvset;
    }
}
