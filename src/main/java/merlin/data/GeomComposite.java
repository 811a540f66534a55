package merlin.data;

import merlin.Intl;

/**
 * A group of model objects that have geometry. New sub-groups made from it are geometry groups
 * too.
 */
public class GeomComposite<DataT extends ICompElement> extends Composite<DataT> {
	static final long serialVersionUID = 1L;

	public GeomComposite(String name) {
		super(name);
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new GeomComposite<DataT>(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Group");
	}
}
