/*
 * Holds the display labels for the editor's tools as static strings, each passed through Intl.intl
 * once when the class is initialized.
 */
package merlin.builders;

import merlin.Intl;

public class ToolNames
{
	/**
	 * The labels are translated when the class loads, so a language change made afterwards is not
	 * reflected in these fields.
	 */
	public static final String	MOVE = Intl.intl("Copy/Move Objects");
	public static final String	ROTATE = Intl.intl("Rotate Objects");
	public static final String	MIRROR = Intl.intl("Mirror");
	/**
	 * The four view labels are short single words: perspective plus the three orthographic
	 * directions top, front and left.
	 */
	public static final String	PERSPECTIVE_VIEW = Intl.intl("Perspective");
	public static final String	TOP_VIEW = Intl.intl("Top");
	public static final String	FRONT_VIEW = Intl.intl("Front");
	public static final String	LEFT_VIEW = Intl.intl("Left");
	public static final String	SELECT = Intl.intl("Select/Edit");
	/**
	 * Orbit, roam, pan, zoom and zoom box are navigation labels and create nothing in the model.
	 */
	public static final String	ORBIT = Intl.intl("3D Orbit Navigation");
	public static final String	ROAM = Intl.intl("Roam");
	public static final String	PAN = Intl.intl("Pan");
	public static final String	ZOOM = Intl.intl("Zoom");
	public static final String	ZOOM_BOX = Intl.intl("Zoom Box");
	public static final String	NEW_POLY_ROOM = Intl.intl("Add Polygonal Room");
	public static final String	NEW_RECT_ROOM = Intl.intl("Add Rectangular Room");
	/**
	 * The thin wall and thick wall tools have separate labels.
	 */
	public static final String	ADD_THIN_WALL = Intl.intl("Add a Thin Wall");
	public static final String	ADD_THICK_WALL = Intl.intl("Add a Thick Wall");
	public static final String	ADD_BLOCKAGE = Intl.intl("Add an Obstacle");
	/**
	 * The field name says attractor, but the label shown for it reads "Add a Trigger".
	 */
	public static final String	ADD_ATTRACTOR = Intl.intl("Add a Trigger");
	public static final String	ADD_SINGLE_OCC_LOC = Intl.intl("Add an Occupant Target");
	/**
	 * Stairs and ramps each have a one-point and a two-point label, kept as four separate
	 * constants.
	 */
	public static final String	NEW_ONE_CLICK_STAIR = Intl.intl("Create Stairs (1 Pt)");
	public static final String	NEW_TWO_CLICK_STAIR = Intl.intl("Create Stairs (2 Pt)");
	public static final String	NEW_ONE_CLICK_RAMP = Intl.intl("Create Ramp (1 Pt)");
	public static final String	NEW_TWO_CLICK_RAMP = Intl.intl("Create Ramp (2 Pt)");
	public static final String	DRAW_DOOR = Intl.intl("Add a New Door");
	public static final String	DRAW_OCCUPANT = Intl.intl("Add an Occupant");
	/**
	 * An occupant group label describes placing occupants into a rectangle rather than one at a
	 * time.
	 */
	public static final String	DRAW_OCCUPANT_GROUP = Intl.intl("Add Occupants to a Rectangle");
	public static final String	DRAW_MEASURE_REGION = Intl.intl("Add Measurement Region");
	public static final String	DRAW_OCCUPANT_SOURCE = Intl.intl("Add Occupant Source");
	public static final String	EXTRACT_ROOM = Intl.intl("Extract");
	public static final String	MEASURE = Intl.intl("Measure");
}
