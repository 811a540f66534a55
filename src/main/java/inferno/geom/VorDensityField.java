package inferno.geom;

import java.io.Serializable;

public class VorDensityField implements IDensityField, Serializable {
    private static final long serialVersionUID = 1L;
}
