/*
 * Holds an occupant count source and a spacing mode, with string keys naming these settings as
 * properties. It is a plain mutable value whose equality compares both fields.
 */
package merlin.data.egress.agents;

import java.util.Objects;

public class OccupancySpec implements Cloneable
{
	public static final int OCCSPAC_UNIFORM = 0;
	public static final int OCCSPAC_RANDOM = 1;
	
	public static final Object OCC_COUNT = "OccupancySpec.OCC_COUNT";
	public static final Object OCC_CHAR_DIST = "OccupancySpec.OCC_CHAR_DIST";
	public static final Object OCC_SPACING = "OccupancySpec.OCC_SPACING";
	
	private IOccCount d_occType;
	/**
	 * Meant to hold OCCSPAC_UNIFORM or OCCSPAC_RANDOM; other values are not rejected. A new spec
	 * holds 0, which is uniform.
	 */
	private int d_occSpacing;

	public OccupancySpec()
	{ }
	public OccupancySpec(OccupancySpec occ)
	{ setData(occ); }
	public void setData(OccupancySpec occ)
	{
		// Skips the copy when the specs are already equal. The count object is copied by
		// reference, not duplicated.
		if (equals(occ)) return;
		setOccCount(occ.d_occType);
		setSpacing(occ.d_occSpacing);
	}
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof OccupancySpec)) return false;
		OccupancySpec occ = (OccupancySpec) obj;
		return Objects.equals(d_occType, occ.d_occType)
			&& d_occSpacing == occ.d_occSpacing;
	}
	@Override
	public Object clone()
	{
		try
		{
			// Shallow copy: the clone and the original share the same IOccCount instance.
			final OccupancySpec clone = (OccupancySpec) super.clone();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			assert false;
			return null;
		}
	}
	public void setOccCount(IOccCount type)
		{ d_occType = type; }
	public IOccCount getOccCount()
		{ return d_occType; }
	public void setSpacing(int spacing)
		{ d_occSpacing = spacing; 	}
	public int getSpacing()
		{ return d_occSpacing; }
}
