package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** The model's group of custom scripts. */
public class ScriptGroup extends Composite<ScriptObj> {
	static final long serialVersionUID = 1L;

	/**
	 * Members may be scripts or nested script groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(ScriptObj.class, ScriptGroup.class);

	public ScriptGroup(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Subgroups are script groups too, so they accept the same members.
		return new ScriptGroup(name);
	}
}
