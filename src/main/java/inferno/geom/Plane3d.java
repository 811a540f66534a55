package inferno.geom;

import java.io.Serializable;

public class Plane3d implements Serializable {
    private static final long serialVersionUID = 1L;
}
