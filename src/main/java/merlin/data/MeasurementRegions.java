package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

/** The model's group of measurement regions. */
public class MeasurementRegions extends GeomComposite<MeasurementRegionObj> {
	static final long serialVersionUID = 1L;

	/**
	 * Admits regions and nested region groups only.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(MeasurementRegionObj.class,
			MeasurementRegions.class);

	public MeasurementRegions(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Sub-groups are the same class, so they keep this filter and group name.
		return new MeasurementRegions(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Measurement Region Group");
	}
}
