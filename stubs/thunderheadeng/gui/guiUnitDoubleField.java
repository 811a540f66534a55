// Small replacement of the vendor class thunderheadeng.gui.guiUnitDoubleField, written from its callers.
package thunderheadeng.gui;

import thunderheadeng.units.UnitDouble;

public class guiUnitDoubleField extends guiValueField<UnitDouble> {
}
