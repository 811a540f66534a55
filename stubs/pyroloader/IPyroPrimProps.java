// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

import java.awt.Color;

/** How primitives are drawn. */
public interface IPyroPrimProps {
    enum Type { VERTEX, EDGE, FACE, GENERIC }

    Type getType();

    Color getColor();

    double getPointSize();

    double getEdgeWidth();

    int getEdgeStipple();

    IPyroSurface getMaterial();
}
