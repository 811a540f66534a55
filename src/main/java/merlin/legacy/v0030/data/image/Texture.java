package merlin.legacy.v0030.data.image;

import java.io.Serializable;

/** Older form of an image texture (before version 0.30); part of older images only. */
public class Texture implements Serializable {
	/**
	 * The id must stay 1 so stored textures still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
