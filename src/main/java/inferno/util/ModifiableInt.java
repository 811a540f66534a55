package inferno.util;

import java.io.Serializable;

public class ModifiableInt implements Serializable {
    private static final long serialVersionUID = 1L;
}
