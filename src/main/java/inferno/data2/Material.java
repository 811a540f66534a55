/*
 * Pairs rendering attributes with a world width and height, with equality by value over all three
 * fields.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.theUtil;

public class Material implements Serializable, IMaterial {
	static final long serialVersionUID = 1L;

	public final IMatAttrs attrs;
	public final double worldWidth;
	public final double worldHeight;
	
	public Material(IMatAttrs attrs, double worldWidth, double worldHeight) {
		this.attrs = attrs;
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this
				|| (obj instanceof Material
						&& ((Material)obj).attrs.equals(this.attrs)
						&& ((Material)obj).worldWidth == this.worldWidth
						&& ((Material)obj).worldHeight == this.worldHeight);
	}
	@Override
	public int hashCode() {
		// Sums the hashes of the same three fields that equals compares, so equal materials hash
		// alike.
		return 153311119
				+ this.attrs.hashCode()
				+ theUtil.hashCode(worldWidth)
				+ theUtil.hashCode(worldHeight);
	}

	@Override
	public IMatAttrs getAttributes() { return attrs; }
}
