package merlin.data;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

/** The model's group of JSON objects. */
public class JsonGroup extends Composite<JsonObj> {
	static final long serialVersionUID = 1L;

	/**
	 * Admits JsonObj members and nested JsonGroups; one shared instance.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(JsonObj.class, JsonGroup.class);

	public JsonGroup(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Sub-groups are JsonGroups, so they keep the same filter.
		return new JsonGroup(name);
	}
}
