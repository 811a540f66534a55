// Small replacement of the vendor class thunderheadeng.dependencies.Dependency, written from its callers.
package thunderheadeng.dependencies;

/** One dependency: the dependent (source), what it depends on (target) and the kind of link. */
public class Dependency {
    @SuppressWarnings("rawtypes")
    public final IDirectDependent source;
    public final Object target;
    public final DLink link;

    public Dependency(IDirectDependent<?> source, Object target, DLink link) {
        this.source = source;
        this.target = target;
        this.link = link;
    }

    @Override
    public String toString() {
        return source + " -" + link + "-> " + target;
    }
}
