package inferno.geom;

import java.io.Serializable;

public class SeekCurve implements Serializable {
    private static final long serialVersionUID = 1L;
}
