package inferno.geom;

import java.io.Serializable;

public class VectorFld implements Serializable {
    private static final long serialVersionUID = 1L;
}
