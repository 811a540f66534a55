package inferno.data2;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class EdgeData implements Serializable {

	static final long serialVersionUID = 1L;

	public static final int EDGE_NORMAL = 0;

	/** A door between visible parts of the Mesh. */
	public static final int EDGE_DOOR = 1;

	/** A door from a Region to the Boundary. */
	public static final int EDGE_EXIT_DOOR = 3;

	/** A boundary empty space area. */
	public static final int EDGE_BOUNDARY = 4;

	/**
	 * Node this edge passes through, null if it just passes through empty
	 * space.
	 */
	public final ANode node;
	/**
	 * Edge type. See EDGE_ constants in this class.
	 */
	public final int type;

	public EdgeData() { this(null, EDGE_NORMAL); }

	public EdgeData(ANode node, int type) {
		this.node = node;
		this.type = type;
	}

	@Override
	public int hashCode() { return theUtil.hashCode(node) + type; }

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof EdgeData)) return false;
		EdgeData ed = (EdgeData)obj;
		// Nodes compare by identity, so equality and hashCode depend on the same ANode instance.
		return this.node == ed.node && this.type == ed.type;
	}

	/**
	 * This bit test is true for both EDGE_DOOR (1) and EDGE_EXIT_DOOR (3), but not for
	 * EDGE_BOUNDARY (4).
	 */
	public boolean isDoor() { return (type & EDGE_DOOR) > 0; }
}
