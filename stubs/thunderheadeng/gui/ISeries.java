// Small replacement of the vendor class thunderheadeng.gui.ISeries, written from its callers.
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;

/** A data series of a {@link Graph}: its points' x and y by index, and its color. */
public interface ISeries {
    IntToDoubleFunction getX();

    IntToDoubleFunction getY();

    Color getColor();
}
