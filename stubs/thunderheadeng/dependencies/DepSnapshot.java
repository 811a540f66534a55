// Small replacement of the vendor class thunderheadeng.dependencies.DepSnapshot, written from its callers.
package thunderheadeng.dependencies;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The dependencies among a set of objects at one moment. It walks the objects (the children the
 * callback gives, and the values held in their fields, except @SkipDep, static, transient and
 * skippable ones), asks each {@link IDirectDependent} it meets for its dependencies, and records
 * which object holds which (for {@link #getAncestors}).
 */
public class DepSnapshot {

    /** How to walk the objects. */
    public interface ICallback {
        /** The child objects of the object (empty if it has none). */
        Iterable<?> getChildren(Object obj);

        /** True for classes whose instances hold no dependents and need not be searched. */
        boolean isSkippable(Class<?> clazz);
    }

    private final ICallback d_callback;
    private final Predicate<Object> d_interesting;
    /** Objects reached through the children of the walk (the model tree). */
    private final Set<Object> d_tree = new IdentityHashSet<>();
    private final Set<Object> d_visited = new IdentityHashSet<>();
    /** For each object met, the objects that hold it (its parent, or the owner of a field). */
    private final Map<Object, List<Object>> d_containers = new LinkedIdentityHashMap<>();
    private final List<Dependency> d_deps = new ArrayList<>();
    private final Map<Object, Set<Dependency>> d_dependents = new LinkedIdentityHashMap<>();
    private static final Map<Class<?>, List<Field>> s_fields = new java.util.concurrent.ConcurrentHashMap<>();

    public DepSnapshot(ICallback callback) {
        this(callback, (Predicate<Object>) null);
    }

    /** Records only dependencies on the objects of the collection (all of them when it is empty). */
    public DepSnapshot(ICallback callback, Collection<Object> interestingDepOns) {
        this(callback, interestingDepOns == null || interestingDepOns.isEmpty() ? null : toTest(interestingDepOns));
    }

    /** Records only dependencies on the objects that pass the test (all of them when null). */
    public DepSnapshot(ICallback callback, Predicate<Object> interestingDepOns) {
        d_callback = callback;
        d_interesting = interestingDepOns;
    }

    private static Predicate<Object> toTest(Collection<Object> objs) {
        Set<Object> set = new IdentityHashSet<>(objs);
        return set::contains;
    }

    /** Walks the domain and the roots with all their children. */
    public void start(Object domain, Iterable<?> roots) {
        List<Object> tree = new ArrayList<>();
        Deque<Object> open = new ArrayDeque<>();
        if (domain != null && d_tree.add(domain))
            tree.add(domain);
        for (Object r : roots)
            if (r != null && d_tree.add(r)) {
                open.add(r);
                tree.add(r);
                if (domain != null)
                    addContainer(r, domain);
            }
        while (!open.isEmpty()) {
            Object o = open.removeFirst();
            Iterable<?> children = d_callback.getChildren(o);
            if (children == null)
                continue;
            for (Object c : children)
                if (c != null) {
                    addContainer(c, o);
                    if (d_tree.add(c)) {
                        open.add(c);
                        tree.add(c);
                    }
                }
        }
        for (Object o : tree)
            visit(o);
    }

    /** Walks the source objects and the values in their fields (not their children). */
    public void takeSnapshot(Collection<?> sources) {
        for (Object s : sources)
            if (s != null)
                d_tree.add(s);
        for (Object s : sources)
            if (s != null)
                visit(s);
    }

    /** Walks one source object and the values in its fields. */
    public void takeSnapshot(Object source) {
        takeSnapshot(Collections.singletonList(source));
    }

    private void addContainer(Object obj, Object container) {
        List<Object> c = d_containers.get(obj);
        if (c == null)
            d_containers.put(obj, c = new ArrayList<>(1));
        for (Object x : c)
            if (x == container)
                return;
        c.add(container);
    }

    private boolean isLeafValue(Object v) {
        Class<?> c = v.getClass();
        return c.isPrimitive() || v instanceof Number || v instanceof CharSequence || v instanceof Boolean
            || v instanceof Character || v instanceof Enum || v instanceof Class || c.isArray() && c.getComponentType().isPrimitive()
            || d_callback.isSkippable(c);
    }

    private void visit(Object root) {
        Deque<Object> open = new ArrayDeque<>();
        open.add(root);
        while (!open.isEmpty()) {
            Object o = open.removeFirst();
            if (!d_visited.add(o))
                continue;
            if (o instanceof IDirectDependent) {
                DepList list = new DepList((IDirectDependent<?>) o, d_interesting);
                ((IDirectDependent<?>) o).takeDepSnapshot(list);
                for (Dependency d : list.getDependencies()) {
                    d_deps.add(d);
                    Set<Dependency> s = d_dependents.get(d.target);
                    if (s == null)
                        d_dependents.put(d.target, s = new LinkedHashSet<>());
                    s.add(d);
                }
            }
            for (Object v : getHeldValues(o)) {
                if (v == null || isLeafValue(v) || d_tree.contains(v))
                    continue;
                addContainer(v, o);
                if (!d_visited.contains(v))
                    open.add(v);
            }
        }
    }

    /** The values the object holds: members of collections, keys and values of maps, field values. */
    private List<Object> getHeldValues(Object o) {
        List<Object> vals = new ArrayList<>();
        if (o instanceof Collection) {
            try {
                vals.addAll((Collection<?>) o);
            } catch (RuntimeException e) {
                // a view that cannot be copied holds nothing to follow
            }
            return vals;
        }
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                vals.add(e.getKey());
                vals.add(e.getValue());
            }
            return vals;
        }
        if (o instanceof Object[]) {
            Collections.addAll(vals, (Object[]) o);
            return vals;
        }
        if (o.getClass().getName().startsWith("java.") || o.getClass().getName().startsWith("javax."))
            return vals;
        for (Field f : fieldsOf(o.getClass()))
            try {
                vals.add(f.get(o));
            } catch (IllegalAccessException | RuntimeException e) {
                // an inaccessible field is not followed
            }
        return vals;
    }

    private static List<Field> fieldsOf(Class<?> clazz) {
        return s_fields.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(SkipDep.class)
                        || f.getType().isPrimitive())
                        continue;
                    try {
                        f.setAccessible(true);
                        fields.add(f);
                    } catch (RuntimeException e) {
                        // fields of modules closed to reflection are not followed
                    }
                }
            return fields;
        });
    }

    /** The dependencies on the object. */
    public Set<Dependency> getDependents(Object target) {
        Set<Dependency> s = d_dependents.get(target);
        return s == null ? Collections.emptySet() : Collections.unmodifiableSet(s);
    }

    /** Every object something depends on (the domain objects of the snapshot). */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Set<IDomainObject> getAllDirectDependedOn() {
        return Collections.unmodifiableSet(new LinkedIdentityHashSet(d_dependents.keySet()));
    }

    /**
     * Calls the consumer for each object of the type reached upward from the object: through the
     * objects that hold it and the objects that depend on it, stopping at the first object of the
     * type on each way up.
     */
    public <T> void getAncestors(Class<T> type, Object obj, Consumer<? super T> consumer) {
        Set<Object> seen = new IdentityHashSet<>();
        Deque<Object> open = new ArrayDeque<>();
        seen.add(obj);
        open.add(obj);
        while (!open.isEmpty()) {
            Object o = open.removeFirst();
            List<Object> up = new ArrayList<>();
            List<Object> holders = d_containers.get(o);
            if (holders != null)
                up.addAll(holders);
            for (Dependency d : getDependents(o))
                up.add(d.source);
            for (Object u : up) {
                if (!seen.add(u))
                    continue;
                if (type.isInstance(u))
                    consumer.accept(type.cast(u));
                else
                    open.add(u);
            }
        }
    }

    /** The objects of the type reached upward from the object (see the consumer form). */
    public <T> List<T> getAncestors(Class<T> type, Object obj) {
        List<T> result = new ArrayList<>();
        getAncestors(type, obj, result::add);
        return result;
    }

    /** The source itself if it is of the type, else its nearest holders of the type. */
    private <S> List<S> resolveSources(Class<S> type, Object source) {
        if (type.isInstance(source))
            return Collections.singletonList(type.cast(source));
        List<S> result = new ArrayList<>();
        Set<Object> seen = new IdentityHashSet<>();
        Deque<Object> open = new ArrayDeque<>();
        open.add(source);
        seen.add(source);
        while (!open.isEmpty()) {
            List<Object> holders = d_containers.get(open.removeFirst());
            if (holders == null)
                continue;
            for (Object h : holders)
                if (seen.add(h)) {
                    if (type.isInstance(h))
                        result.add(type.cast(h));
                    else
                        open.add(h);
                }
        }
        return result;
    }

    /**
     * Calls the consumer with each (dependent, target) pair where the dependent (or the nearest
     * object of the source type holding it) is of the source type and the target is of the target
     * type and passes the test.
     */
    public <S, T> void getObjReferences(Class<S> sourceType, Class<T> targetType, Predicate<? super T> targetTest,
            BiConsumer<? super S, ? super T> references) {
        for (Dependency d : d_deps) {
            if (!targetType.isInstance(d.target) || (targetTest != null && !targetTest.test(targetType.cast(d.target))))
                continue;
            for (S s : resolveSources(sourceType, d.source))
                references.accept(s, targetType.cast(d.target));
        }
    }

    /** The targets of the type passing the test that dependents of the source type passing their test depend on. */
    public <S, T> Set<T> getTargets(Class<S> sourceType, Predicate<? super S> sourceTest, Class<T> targetType,
            Predicate<? super T> targetTest) {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Dependency d : d_deps) {
            if (!targetType.isInstance(d.target))
                continue;
            T t = targetType.cast(d.target);
            if (targetTest != null && !targetTest.test(t))
                continue;
            for (S s : resolveSources(sourceType, d.source))
                if (sourceTest == null || sourceTest.test(s)) {
                    result.add(t);
                    break;
                }
        }
        return result;
    }
}
