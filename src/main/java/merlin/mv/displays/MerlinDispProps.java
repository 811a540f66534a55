/*
 * Converts egress objects and their display type into edge and face drawing properties for the
 * scene, picking line width, stipple, color and opacity from the object type, the user-set color
 * and the current coloring modes. Rooms and corridors can be shaded by occupant density or room
 * type, and occupant targets by priority relative to the model-wide priority range. That range is
 * cached, and update() discards it when targets are added, removed or change priority. update()
 * also re-reads edge and face error tolerances from preferences and keeps registered materials in
 * step with material events.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.EnumSet;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.PredefTags;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.geom.IMerlinDispProps;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * {@link MerlinDispProps} defines various scene properties for Merlin. In
 * particular, it converts Merlin data to {@link IPrimProps} for drawing.
 */
public class MerlinDispProps extends DefNativeDisplayProps implements IMerlinDispProps, IEventObserver
{
	private static final long serialVersionUID=1L;
	
	/**
	 * Fallback colors, used when the caller passes no set color for the matching type.
	 */
	public static final Color DOORWAY_COLOR=new Color(0.9f, 0.7f, 0.0f, 1.0f);
	public static final Color CORRIDOR_COLOR=new Color(0.9f, 0.7f, 0.6f, 1.0f);
	public static final Color STAIR_EDGE_COLOR=Color.BLACK;
	public static final Color GOAL_COLOR=new Color(50, 255, 50);
	public static final Color FLOOR_COLOR=new Color(0.7f, 0.7f, 0.9f, 1.0f);
	public static final Color QUEUE_COLOR=new Color(255, 180, 105);
	public static final Color OCC_TARGET_EDGE_COLOR=Color.BLACK;
	
	/**
	 * Model data that supplies occupant areas, density limits and the occupant targets scanned for
	 * the priority range.
	 */
	private final MerlinData d_md;
	
	private final MerlinColors d_colors;
	
	/**
	 * Active room coloring mode; getFaceColor reads it on every call, so a change applies to the
	 * next faces built.
	 */
	private ColorRoomsBy d_colorRoomsByType;
	
	private ColorOccTargetsBy d_colorOccTargetByType;
	
	/** Options for drawing stairs */
	private int d_stairDrawOptions;
	
	/** Options for drawing doors */
	private int d_doorDrawOptions;
	
	/** Options for drawing blockages */
	private EnumSet<BlockageOptions> d_blockageDrawOptions;
	
	/**
	 * Range of priorities of {@link OccTarget} in the model. Should only be
	 * accessed through {@link #getOccTargetPriorityRange()}.
	 */
	private double[] d_occTargetPriorityRange;
	
	public enum ColorRoomsBy
	{
		SET_COLOR(1,Intl.intl("Default"),Intl.intl("Show the color set on each room.")),
		OCC_DENSITY(0,Intl.intl("By Occupant Density"),Intl.intl("Use an intensity map to show number of occupants/room area.")),
		MIXED(2,Intl.intl("Mixed"),Intl.intl("If no occupants in a room, use room color; otherwise, use occupant density.")),
		TYPE(3,Intl.intl("By Room Type"),Intl.intl("Color by the type of room, such as \"normal\" or \"refuge\"."));
		
		public final String desc;
		
		public final String longDesc;
		
		public final int prefId;
		
		private ColorRoomsBy(int prefId,
			String desc,
			String longDesc)
		{
			this.desc=desc;
			this.longDesc=longDesc;
			this.prefId=prefId;
		}
	}
	
	public enum ColorOccTargetsBy
	{
		DEFAULT(0,Intl.intl("Default"),Intl.intl("Show the default Occupant Target color.")),
		PRIORITY(1,Intl.intl("By Priority"),Intl.intl("Use a color map to show the priorities of the targets."));
		
		public final String desc;
		
		public final String longDesc;
		
		public final int prefId;
		
		private ColorOccTargetsBy(int prefId,
			String desc,
			String longDesc)
		{
			this.desc=desc;
			this.longDesc=longDesc;
			this.prefId=prefId;
		}
	}
	
	public enum ColorAgentsBy
	{
		DEFAULT(0,Intl.intl("Default")), SET_COLOR(9,Intl.intl("By Occupant Color")), MOVEMENT_GROUP(1,
			Intl.intl("By Movement Group")), MOVEMENT_GROUP_TEMPLATE(2,
			Intl.intl("By Movement Group Template")), BEHAVIOR(3,Intl.intl("By Behavior")), PROFILE(4,
			Intl.intl("Profile"));
		
		public final String desc;
		
		public final int prefId;
		
		private ColorAgentsBy(int prefId,
			String desc)
		{
			this.desc=desc;
			this.prefId=prefId;
		}
	}
	
	public MerlinDispProps(final MerlinData md,
		final MerlinColors colors,
		final Predicate<Object> isWireframe)
	{
		super(isWireframe);
		d_md=md;
		d_colors=colors;
		d_colorRoomsByType=ColorRoomsBy.SET_COLOR;
		d_colorOccTargetByType=ColorOccTargetsBy.DEFAULT;
		// Both masks start from fixed bit sets that the option setters then turn on or off bit by
		// bit.
		d_stairDrawOptions=0x3;
		d_doorDrawOptions=0x1;
		d_blockageDrawOptions=EnumSet.noneOf(BlockageOptions.class);
		// Loads the curve and face error tolerances from preferences so they apply from the start;
		// update() repeats this on a preference change.
		updateDisplayError();
	}
	
	/**
	 * Make changes derived from changes in {@link MerlinPrefs}.
	 */
	private void updateDisplayError()
	{
		setCurveError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
		setFaceError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
	}
	
	public void setColorRoomsBy(ColorRoomsBy cb)
	{
		d_colorRoomsByType=cb;
	}
	
	public ColorRoomsBy getColorRoomsBy()
	{
		return d_colorRoomsByType;
	}
	
	public void setColorOccTargetsBy(ColorOccTargetsBy cb)
	{
		d_colorOccTargetByType=cb;
	}
	
	public ColorOccTargetsBy getColorOccTargetsBy()
	{
		return d_colorOccTargetByType;
	}
	
	// **************************************************
	// IMerlinDispProps methods
	// **************************************************
	
	@Override
	public IPrimProps getEdgeProps(final IMerlinObj obj,
		final EgressType primType,
		final Color setColor,
		final float opacity)
	{
		// Width, color and stipple are each chosen by type alone, except color, which can also
		// take the caller's set color.
		double lineWidth=getLineWidth(primType);
		Color c=getLineColor(primType,setColor);
		int stipple=getLineStipple(primType);
		// Opacity is applied after the color is chosen, so it replaces whatever alpha the set
		// color or fallback carried.
		c=applyAlpha(c,opacity);
		return new IPrimProps.Edge(c,lineWidth,stipple,0);
	}
	
	private static int getLineStipple(final EgressType primType)
	{
		switch(primType)
		{
			case BLOCKAGE:
				// Blockage edges get their own stipple pattern; every other type uses the library
				// default.
				return IPrimProps.Edge.makeStipple(1,(short)-256);
			default:
				return IPrimProps.DEF_STIPPLE;
		}
	}
	
	private static double getLineWidth(final EgressType primType)
	{
		switch(primType)
		{
			case BLOCKAGE:
			case BOUNDARY:
				return 2.0;
			case EXIT_DOOR:
				return 5.0;
			case THIN_DOOR:
				return 3.0;
			case QUEUE_PATH:
				return 5.0;
			case QUEUE_SERV:
			case OCC_TARGET:
				return 2.0;
			default:
			{
				return 1.0;
			}
		}
	}
	
	private Color getLineColor(final EgressType primType,
		final Color setColor)
	{
		switch(primType)
		{
			case BLOCKAGE:
			case BOUNDARY:
			case BLOCKAGE_SEARCH:
				return d_colors.getColor(MerlinColors.BOUNDARY_COLOR);
			case EXIT_DOOR:
				// Doors and queues honor a set color, while boundary, target and corridor edges
				// ignore it and use fixed colors.
				return setColor!=null?setColor:GOAL_COLOR;
			case THIN_DOOR:
				return setColor!=null?setColor:DOORWAY_COLOR;
			case QUEUE_PATH:
			case QUEUE_SERV:
				return setColor!=null?setColor:QUEUE_COLOR;
			case OCC_TARGET:
				return OCC_TARGET_EDGE_COLOR;
			case CORRIDOR:
				return STAIR_EDGE_COLOR;
			default:
			{
				return Color.WHITE;
			}
		}
	}
	
	private int getFaceOptions(final IMerlinObj obj,
		final EgressType primType)
	{
		switch(primType)
		{
			case BLOCKAGE_SEARCH:
				return 2;
			default:
				return 0;
		}
	}
	
	@Override
	public IPrimProps getFaceProps(final IMerlinObj obj,
		final EgressType primType,
		final IMaterial material,
		final Color setColor,
		final float opacity)
	{
		Color c=getFaceColor(obj,primType,setColor);
		c=applyAlpha(c,opacity);
		return new IPrimProps.Face(c,material,getFaceOptions(obj,primType));
	}
	
	@SuppressWarnings("unchecked")
	private Color getFaceColor(final IMerlinObj obj,
		final EgressType primType,
		final Color setColor)
	{
		// Density shading applies only to rooms and corridors and only in the density or mixed
		// modes; the object must then be an IEgressOccupiable.
		if((primType==EgressType.ROOM||primType==EgressType.CORRIDOR)
			&&(d_colorRoomsByType==ColorRoomsBy.OCC_DENSITY||d_colorRoomsByType==ColorRoomsBy.MIXED))
		{
			final IEgressOccupiable occ=(IEgressOccupiable)obj;
			final IOccArea oa=occ.getOccupancy().getOccDensity(d_md.occAreas);
			double intensity=0.0;
			// An occupancy that resolves to the default occupant area leaves intensity at 0.0.
			if(!d_md.occAreas.isDefault(oa))
			{
				// Density is normalized between the model's minimum and maximum, all in the unit
				// system's density unit; for example min 1, max 5 and a room at 2 give 1-(2-1)/4 =
				// 0.75.
				final Unit u=SIUS.getInstance().getOccDensity();
				final double densityM=oa.getArea().getValue(u);
				final double minDensityM=d_md.occAreas.getMinDensity().getValue(u);
				final double maxDensityM=d_md.occAreas.getMaxDensity().getValue(u);
				// Intensity decreases with increasing density.
				intensity=1.0-(densityM-minDensityM)/(maxDensityM-minDensityM);
			}
			if(d_colorRoomsByType==ColorRoomsBy.OCC_DENSITY)
			{
				return IntensityColorMap.color(intensity,1.0f);
			}
			else
			{
				// In mixed mode a zero intensity is taken as "no occupants", and the method falls
				// through to the type and set-color rules below.
				if(intensity!=0.0)
				{
					return IntensityColorMap.color(intensity,1.0f);
				}
			}
		}
		if((primType==EgressType.ROOM||primType==EgressType.CORRIDOR)&&d_colorRoomsByType==ColorRoomsBy.TYPE)
		{
			final IEgressOccupiable occ=(IEgressOccupiable)obj;
			// A room counts as a refuge when its occupant tags include the predefined SAFE tag; it
			// is drawn green, others in the floor color.
			final boolean refuge=occ.getOccTags().contains(PredefTags.SAFE.name);
			return refuge?Color.GREEN:FLOOR_COLOR;
		}
		else if(primType==EgressType.OCC_TARGET)
		{
			switch(d_colorOccTargetByType)
			{
				case DEFAULT:
					return Color.PINK;
				case PRIORITY:
				{
					final OccTarget occ=(OccTarget)obj;
					final double priority=occ.get(OccTarget.PRIORITY).doubleValue();
					final double[] range=getOccTargetPriorityRange();
					// Priority is scaled into 0..1 across the cached range; for example a range of
					// 1..5 and priority 3 give (3-1)/(5-1) = 0.5, while a range whose maximum is 0
					// or whose ends match gives 0.0.
					final double intensity=range[1]==0.0||range[1]==range[0]?0.0:(priority-range[0])/(range[1]-range[0]);
					return IntensityColorMap.color(intensity,1.0f);
				}
				// With assertions off, an unknown mode leaves the switch and reaches the fallback
				// switch below, which returns white for targets.
				default:
					assert false;
			}
		}
		
		// Fallback for every other case: the set color if given, otherwise a fixed color per type
		// and white for anything unlisted.
		switch(primType)
		{
			case BLOCKAGE:
			case BLOCKAGE_SEARCH:
				return setColor!=null?setColor:Color.WHITE;
			case EXIT_DOOR:
				return setColor!=null?setColor:GOAL_COLOR;
			case QUEUE_PATH:
			case QUEUE_SERV:
				return setColor!=null?setColor:QUEUE_COLOR;
			case CORRIDOR:
				return setColor!=null?setColor:CORRIDOR_COLOR;
			case THICK_DOOR:
				return setColor!=null?setColor:DOORWAY_COLOR;
			case ROOM:
				return setColor!=null?setColor:FLOOR_COLOR;
			default:
			{
				return Color.WHITE;
			}
		}
	}
	
	/**
	 * Built lazily on first use and reused until update() clears it; synchronized so concurrent
	 * callers build and read one array.
	 */
	private synchronized double[] getOccTargetPriorityRange()
	{
		if(d_occTargetPriorityRange!=null)
		{
			return d_occTargetPriorityRange;
		}
		// no cache available; build it
		double minVal=Double.POSITIVE_INFINITY;
		double maxVal=Double.NEGATIVE_INFINITY;
		// Scans every occupant target in the model for the lowest and highest priority, returned
		// as {min, max}.
		for(final OccTarget t:d_md.occTargets.flatten(OccTarget.class))
		{
			final double p=t.get(OccTarget.PRIORITY).doubleValue();
			if(p<minVal) minVal=p;
			if(p>maxVal) maxVal=p;
		}
		d_occTargetPriorityRange=new double[]{minVal,maxVal};
		return d_occTargetPriorityRange;
	}
	
	public static Color applyAlpha(final Color c,
		final float opacity)
	{
		Color c2=c;
		// Opacity 1.0 maps to alpha 255 and 0.5 to (int)127.5 = 127; a new Color is created only
		// when that alpha differs from the current one.
		final int alpha=(int)(opacity*255);
		if(alpha!=c2.getAlpha())
		{
			c2=new Color(c2.getRed(),c2.getGreen(),c2.getBlue(),alpha);
		}
		return c2;
	}
	
	/**
	 * Set a display option for corridor drawing.
	 * 
	 * @param options
	 * @param enabled
	 */
	public void setStairDrawOptions(final int options,
		final boolean enabled)
	{
		// Enabling ORs the bits in and disabling clears them; for example mask 0x3 with options
		// 0x2 disabled leaves 0x1.
		if(enabled)
		{
			d_stairDrawOptions|=options;
		}
		else
		{
			d_stairDrawOptions&=~options;
		}
	}
	
	@Override
	public int getCorridorDrawOptions()
	{
		return d_stairDrawOptions;
	}
	
	/**
	 * Set a display option for door drawing.
	 * 
	 * @param options
	 * @param enabled
	 */
	public void setDoorDrawOptions(final int options,
		final boolean enabled)
	{
		if(enabled)
		{
			d_doorDrawOptions|=options;
		}
		else
		{
			d_doorDrawOptions&=~options;
		}
	}
	
	@Override
	public int getDoorDrawOptions()
	{
		return d_doorDrawOptions;
	}
	
	/**
	 * Set a display option for blockage drawing.
	 * 
	 * @param options
	 * @param enabled
	 */
	public void setBlockageOptions(final EnumSet<BlockageOptions> options,
		final boolean enabled)
	{
		if(enabled)
		{
			// Adds or removes the given options; the getter below returns this same set, so
			// callers observe later changes.
			d_blockageDrawOptions.addAll(options);
		}
		else
		{
			d_blockageDrawOptions.removeAll(options);
		}
	}
	
	@Override
	public EnumSet<BlockageOptions> getBlockageOptions()
	{
		return d_blockageDrawOptions;
	}
	
	// **************************************************
	// IEventObserver methods
	// **************************************************
	
	@SuppressWarnings({"unchecked","rawtypes"})
	@Override
	public void update(final Events events)
	{
		// A preference change re-reads the display tolerances.
		if(events.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED))
		{
			updateDisplayError();
		}
		
		// Material additions, removals and changes are passed to the inherited register, remove
		// and update methods in that order.
		final IEventRecord<Material> texEvts=events.getEvents(Material.class);
		for(final Material tadded:texEvts.getAddedObjs())
		{
			registerMat(tadded);
		}
		for(final Material tremoved:texEvts.getRemovedObjs())
		{
			removeMat(tremoved);
		}
		for(final Material tchanged:texEvts.getChangedObjs())
		{
			updateMat(tchanged);
		}
		
		final IEventRecord<OccTarget> tevts=events.getEvents(OccTarget.class);
		// Any target added or removed, or a priority change, can move the priority range, so the
		// cache is dropped and rebuilt on the next priority-colored target.
		if(tevts.hasAddedObjs()||tevts.hasRemovedObjs()
			||tevts.hasChangedObjs(EventChannel.EVT_GENERAL,OccTarget.PRIORITY))
		{
			d_occTargetPriorityRange=null;
		}
	}
}
