package inferno.data2;

import java.io.Serializable;

public class Obscuration implements Serializable, IAnimSrc {
    private static final long serialVersionUID = 1L;
}
