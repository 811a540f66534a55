// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

public class PyroPoint2d {
    public final double x, y;

    public PyroPoint2d(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
