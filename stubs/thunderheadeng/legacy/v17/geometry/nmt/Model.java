// Plain stand-in for the vendor's old serialized form thunderheadeng.legacy.v17.geometry.nmt.Model: the model reader maps the old class name to it.
package thunderheadeng.legacy.v17.geometry.nmt;

import java.io.Serializable;

/** The old saved form of a non-manifold model; it holds what is read and nothing more. */
public class Model implements Serializable {
    private static final long serialVersionUID = 1L;
}
