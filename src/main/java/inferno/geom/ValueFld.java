package inferno.geom;

import java.io.Serializable;

public class ValueFld implements Serializable {
    private static final long serialVersionUID = 1L;
}
