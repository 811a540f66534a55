package merlin.mv.displays;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/** A display of a model object (or of a tool's preview) in the model view's scenes. */
public interface IMerlinDisplay {
	/** The objects to add to a scene; by default the display itself. */
	default IDisplayable[] getDisplayObjs() {
		// A display that is not itself displayable adds nothing unless it overrides this.
		return this instanceof IDisplayable ? new IDisplayable[] { (IDisplayable)this } : new IDisplayable[0];
	}

	/** Rebuilds the display from its object. */
	void update();

	void setVisible(boolean visible);

	void setSelected(boolean selected);
}
