// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

public class PyroPoint3d {
    public final double x, y, z;

    public PyroPoint3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
