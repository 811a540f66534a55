package inferno.geom;

import java.io.Serializable;

public class EmptyDensityField implements IDensityField, Serializable {
    private static final long serialVersionUID = 1L;
}
