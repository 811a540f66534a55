// Small replacement of the vendor class thunderheadeng.gui.format.UnitDoubleFormat, written from its callers.
package thunderheadeng.gui.format;

import thunderheadeng.units.UnitDouble;

public class UnitDoubleFormat extends AFormat<UnitDouble> {
}
