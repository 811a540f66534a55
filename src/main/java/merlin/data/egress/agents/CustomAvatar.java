/*
 * An avatar built from a name and an IGeomNode geometry. It keeps IAvatar's fixed-name behaviour,
 * and every instance returns the same blank preview.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import thunderheadeng.geometry.objs.node.IGeomNode;

public class CustomAvatar implements IAvatar, Serializable {
	static final long serialVersionUID = 1L;

	public final String name;
	public final IGeomNode geom;
	
	public CustomAvatar(String name, IGeomNode geom) {
		this.name = name;
		this.geom = geom;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * A transparent 1x200 ARGB image shared by every instance; being static, it is not serialized.
	 */
	private static Image EMPTY_IMAGE = new BufferedImage(1, 200, BufferedImage.TYPE_INT_ARGB);
	
	@Override
	public Image getPreviewImage() {
		return EMPTY_IMAGE;
	}
}
