package merlin.mv.displays;

import merlin.util.MerlinProps;

/** Shows in the model view what a tool's props would build. */
public interface IPropsDisplay<T extends MerlinProps> {
	/** The display to put in the tool's scene; null when it draws through other means. */
	IMerlinDisplay getDisplay();

	/** The props to follow; null stops following. */
	void setProps(T props);
}
