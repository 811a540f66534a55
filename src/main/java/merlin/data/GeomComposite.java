package merlin.data;

import merlin.Intl;

/**
 * A group of model objects that have geometry. New sub-groups made from it are geometry groups
 * too.
 */
public class GeomComposite<DataT extends ICompElement> extends Composite<DataT> {
	static final long serialVersionUID = 1L;

	/** Shown in the model view; groups that draw geometry of their own use it. */
	private boolean d_visible = true;

	public GeomComposite(String name) {
		super(name);
	}

	public boolean isVisible() {
		return d_visible;
	}

	public void setVisible(boolean visible) {
		// Setting the same value fires no event.
		if (d_visible == visible)
			return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Sub-groups are GeomComposites too, so they keep their visibility.
		return new GeomComposite<DataT>(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Group");
	}
}
