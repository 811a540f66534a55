// Small replacement of the vendor interface thunderheadeng.units.IUnitSrc, written from its callers.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** Gives the unit to show a kind of value in (it may follow the chosen unit system). */
public interface IUnitSrc {
    Unit getUnit();
}
