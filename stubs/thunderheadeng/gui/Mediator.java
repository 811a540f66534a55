// Small replacement of the vendor class thunderheadeng.gui.Mediator, written from its callers.
package thunderheadeng.gui;

import java.io.Serializable;

public class Mediator implements Serializable {
}
