/*
 * A named avatar with a preview image whose name cannot be changed: setName does nothing, and
 * renaming is reported as unsupported.
 */
package merlin.data.egress.agents;

import java.awt.Image;

import merlin.Intl;
import merlin.data.INamed;

public interface IAvatar extends INamed {
	public final static String HIDDEN_NAME = Intl.intl("<hidden>");
	
	Image getPreviewImage();
	
	@Override
	default void setName(String name) {
		// default add no name
	}

	@Override
	default boolean isSetNameSupported() {
		return false;
	}
}
