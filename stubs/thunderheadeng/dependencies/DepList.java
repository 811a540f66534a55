// Small replacement of the vendor class thunderheadeng.dependencies.DepList, written from its callers.
package thunderheadeng.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** The dependencies one dependent reports (see {@link IDirectDependent#takeDepSnapshot}). */
public class DepList {
    private final IDirectDependent<?> d_source;
    private final Predicate<Object> d_interesting;
    private final List<Dependency> d_deps = new ArrayList<>();

    public DepList(IDirectDependent<?> source, Predicate<Object> interesting) {
        d_source = source;
        d_interesting = interesting;
    }

    /** Adds a dependency on the target; a collection or array adds one for each member; null adds none. */
    public void add(DLink link, Object target) {
        if (target == null)
            return;
        if (target instanceof Collection) {
            add(link, (Collection<?>) target);
            return;
        }
        if (target instanceof Object[]) {
            for (Object o : (Object[]) target)
                add(link, o);
            return;
        }
        if (d_interesting == null || d_interesting.test(target))
            d_deps.add(new Dependency(d_source, target, link));
    }

    /** Adds a dependency on each member of the collection. */
    public void add(DLink link, Collection<?> targets) {
        if (targets == null)
            return;
        for (Object o : targets)
            add(link, o);
    }

    public List<Dependency> getDependencies() {
        return Collections.unmodifiableList(d_deps);
    }
}
