// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

/** A surface (material) of the model, with attributes by key. */
public interface IPyroSurface {
    /** An attribute key. */
    final class Prop<T> {
        public final String key;

        public Prop(String key) {
            this.key = key;
        }
    }

    String getName();

    <T> T getAttribute(Prop<T> prop);

    /** Width and height of the texture, in metres, or null. */
    double[] getDimensions();
}
