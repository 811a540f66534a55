package inferno.data2;

import java.io.Serializable;

public class SpeedInSmokeSim implements Serializable {
    private static final long serialVersionUID = 1L;
}
