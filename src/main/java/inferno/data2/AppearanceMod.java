package inferno.data2;

import java.io.Serializable;

public class AppearanceMod implements Serializable, IAnimSrc {
    private static final long serialVersionUID = 1L;
}
