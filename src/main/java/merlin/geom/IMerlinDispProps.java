package merlin.geom;

import java.awt.Color;
import java.util.EnumSet;

import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Display properties of the editor's model view: how each kind of model object is drawn.
 */
public interface IMerlinDispProps extends IDisplayProps {

	/** The kinds of model primitives that are drawn differently. */
	enum EgressType {
		/**
		 * Passed as primType to getEdgeProps and getFaceProps.
		 */
		DEFAULT, ROOM, CORRIDOR, BOUNDARY, THIN_DOOR, THICK_DOOR, EXIT_DOOR, PRIORITY, BLOCKAGE,
		BLOCKAGE_SEARCH, OCC_TARGET, QUEUE_PATH, QUEUE_SERV
	}

	/** Optional parts of obstacles to draw. */
	enum BlockageOptions {
		/** Also draw the imported geometry an obstacle's search area is made from. */
		SHOW_CAD_SEARCH
	}

	/** Edge (line) properties of an object's primitive; setColor, when not null, overrides the type's color. */
	IPrimProps getEdgeProps(IMerlinObj obj, EgressType primType, Color setColor, float opacity);

	/** Face properties of an object's primitive; setColor, when not null, overrides the type's color. */
	IPrimProps getFaceProps(IMerlinObj obj, EgressType primType, IMaterial material, Color setColor, float opacity);

	/** Bit flags for stairs and corridors: 1 draws the steps, 2 draws the direction arrows. */
	int getCorridorDrawOptions();

	/** Bit flags for doors: 1 draws the one-way direction. */
	int getDoorDrawOptions();

	/**
	 * The optional obstacle parts to draw. An empty set draws none of them.
	 */
	EnumSet<BlockageOptions> getBlockageOptions();
}
