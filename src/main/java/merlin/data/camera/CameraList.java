package merlin.data.camera;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A group of views (cameras) and tours. */
public class CameraList extends Composite<ICameraObj> {
	static final long serialVersionUID = 1L;

	/**
	 * Accepts views and tours and nested view groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(ICameraObj.class, CameraList.class);

	public CameraList(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Subgroups are view lists too, so they use the same filter.
		return new CameraList(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("View Group");
	}
}
