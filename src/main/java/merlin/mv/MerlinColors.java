package merlin.mv;

import java.awt.Color;

import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.util.IPropertySet.Prop;

/**
 * The color schemes of the model view: background gradient, axes, origin, snap grid and room
 * boundaries. Besides the default (dark) scheme there is a light one.
 */
public class MerlinColors extends ColorMgr {
	/**
	 * The second argument of each prop is its color in the default (dark) scheme. BACKGROUND_COLOR
	 * and BACKGROUND_COLOR2 are the two ends of the background gradient.
	 */
	public static final Prop<Color> BACKGROUND_COLOR = new Prop<>("MerlinColors.BACKGROUND_COLOR", new Color(0x3a, 0x3d, 0x45));
	public static final Prop<Color> BACKGROUND_COLOR2 = new Prop<>("MerlinColors.BACKGROUND_COLOR2", new Color(0x12, 0x13, 0x16));
	public static final Prop<Color> AXIS_COLOR = new Prop<>("MerlinColors.AXIS_COLOR", new Color(0xd0, 0xd0, 0xd0));
	public static final Prop<Color> AXIS_BOX_COLOR = new Prop<>("MerlinColors.AXIS_BOX_COLOR", new Color(0x80, 0x80, 0x80));
	public static final Prop<Color> AXIS_TEXT_COLOR = new Prop<>("MerlinColors.AXIS_TEXT_COLOR", Color.WHITE);
	public static final Prop<Color> ORIGIN2D_COLOR = new Prop<>("MerlinColors.ORIGIN2D_COLOR", new Color(0xff, 0x60, 0x60));
	public static final Prop<Color> SNAP_TO_GRID_COLOR = new Prop<>("MerlinColors.SNAP_TO_GRID_COLOR", new Color(0x60, 0x66, 0x70));
	public static final Prop<Color> SNAP_TO_POINTS_COLOR = new Prop<>("MerlinColors.SNAP_TO_POINTS_COLOR", new Color(0xa0, 0xa8, 0xb0));
	public static final Prop<Color> BOUNDARY_COLOR = new Prop<>("MerlinColors.BOUNDARY_COLOR", new Color(0xff, 0xc0, 0x40));

	public MerlinColors() {
		// The light scheme sets all nine props declared above. A prop added above also needs a
		// light color here.
		ColorScheme light = new ColorScheme("Light");
		light.setColor(BACKGROUND_COLOR, Color.WHITE);
		light.setColor(BACKGROUND_COLOR2, new Color(0xc8, 0xcc, 0xd4));
		light.setColor(AXIS_COLOR, new Color(0x30, 0x30, 0x30));
		light.setColor(AXIS_BOX_COLOR, new Color(0x90, 0x90, 0x90));
		light.setColor(AXIS_TEXT_COLOR, Color.BLACK);
		light.setColor(ORIGIN2D_COLOR, new Color(0xc0, 0x20, 0x20));
		light.setColor(SNAP_TO_GRID_COLOR, new Color(0xc0, 0xc4, 0xcc));
		light.setColor(SNAP_TO_POINTS_COLOR, new Color(0x70, 0x78, 0x80));
		light.setColor(BOUNDARY_COLOR, new Color(0xc0, 0x70, 0x00));
		// Once registered, the light scheme can be chosen instead of the default one.
		addColorScheme(light);
	}
}
