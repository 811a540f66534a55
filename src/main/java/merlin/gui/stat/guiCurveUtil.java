/*
 * Turns a distributed value into display text. Discrete urns show their min and max in brackets
 * followed by a localized "discrete"; other curves format themselves with the display units; null
 * gives an empty string.
 */
package merlin.gui.stat;

import merlin.Intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class guiCurveUtil {
	public static String format(IDistributedVal<UnitDouble> curve) {
		// -1 means no unit type, which becomes an empty hint array in the other overload.
		return format(curve, -1);
	}
	public static String format(IDistributedVal<UnitDouble> curve, int unitType) {
		if (curve instanceof IUrn) {
			IUrn<UnitDouble> urn = (IUrn<UnitDouble>)curve;
			UrnUtil.UrnStats urnStats = CurveUtil.getUrnStats(urn, unitType);
			return String.format("[%s, %s] ", guiUtil.format(urnStats.min, unitType), 
					guiUtil.format(urnStats.max, unitType)) + Intl.intl("discrete");
		}
		if (curve != null) {
			int[] unitTypeHints = unitType != -1 ? new int[] { unitType } : new int[0];
			return curve.format(MerlinUtil.getDisplayUnitSupplier(unitTypeHints));
		}
		return "";
	}
}
