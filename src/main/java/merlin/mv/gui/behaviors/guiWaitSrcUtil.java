/*
 * Turns each of the three IWaitUntilSrc kinds into one line of text, formatting every curve as a
 * time through guiCurveUtil. Cycled sources get the "Periodic:" prefix and listed ones
 * "Scheduled:"; any other input, null included since instanceof fails on null, yields "".
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.guiCurveUtil;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.util.stat.IDistributedVal;

/**
 * A collection of methods for rendering the wait-time specification of occupants.
 */

public class guiWaitSrcUtil
{
	/**
	 * Get a human readable label to represent the wait timer.
	 */

	public static String format(IWaitUntilSrc src, boolean verbose)
	{
		if (src instanceof IWaitUntilSrc.SimpleWaitUntilSrc sSrc)
		{
			String curveStr=guiCurveUtil.format((IDistributedVal)sSrc.d_waitTime, UnitSystem.TIME);
			return String.format(Intl.intl("%s"),curveStr);
		}
		else if (src instanceof IWaitUntilSrc.CycledWaitUntilSrc cSrc)
		{
			// Offset comes first, then interval, giving "Periodic: [offset, interval]".
			String curveStr=String.format("[%s, %s]",guiCurveUtil.format((IDistributedVal)cSrc.d_initialTime, UnitSystem.TIME),guiCurveUtil.format((IDistributedVal)cSrc.d_intervalTime, UnitSystem.TIME));
			return String.format(Intl.intl("Periodic: %s"),curveStr);
		}
		else if (src instanceof IWaitUntilSrc.ListedWaitUntilSrc lSrc)
		{
			StringBuilder str=new StringBuilder();
			str.append('[');
			int count=lSrc.d_goTimes.size();
			// Non-verbose mode shows just the first time: three listed times give "[t1,...]",
			// while verbose gives "[t1,t2,t3]"; an empty list gives "[]".
			if (!verbose && count>1)
				count=1;
			for (int m=0; m<count; ++m)
			{
				if (m!=0)
					str.append(',');
				str.append(guiCurveUtil.format(lSrc.d_goTimes.get(m), UnitSystem.TIME));
			}
			if (lSrc.d_goTimes.size()>count)
				str.append(",...");
			str.append(']');
			String curveStr=str.toString();
			return String.format(Intl.intl("Scheduled: %s"),curveStr);
		}
		else
			return "";
	}
}
