// Small replacement of the vendor class thunderheadeng.util.theUtil, written from its callers.
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;

/** General helpers: tolerant comparisons, collection views, surrogate equality, reflection, colours. */
public class theUtil {

    /** Modifiers of public final fields, for {@link #getAllDeclaredMembers}. */
    public static final int PUBLIC_FINAL = Modifier.PUBLIC | Modifier.FINAL;

    // ---- comparisons with a tolerance ----

    public static boolean eq(double a, double b, double tol) {
        return Math.abs(a - b) <= tol;
    }

    public static boolean eq0(double a, double tol) {
        return Math.abs(a) <= tol;
    }

    public static boolean lt(double a, double b, double tol) {
        return a < b - tol;
    }

    public static boolean le(double a, double b, double tol) {
        return a <= b + tol;
    }

    public static boolean gt(double a, double b, double tol) {
        return a > b + tol;
    }

    public static boolean ge(double a, double b, double tol) {
        return a >= b - tol;
    }

    public static boolean lt0(double a, double tol) {
        return a < -tol;
    }

    public static boolean le0(double a, double tol) {
        return a <= tol;
    }

    public static boolean gt0(double a, double tol) {
        return a > tol;
    }

    public static boolean ge0(double a, double tol) {
        return a >= -tol;
    }

    /** -1, 0 or 1; values within the tolerance compare equal. */
    public static int compare(double a, double b, double tol) {
        if (eq(a, b, tol))
            return 0;
        return a < b ? -1 : 1;
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    // ---- collection views and helpers ----

    private static final class FilteredView<T> extends AbstractSet<T> implements IFilteredCollection<T> {
        private final Collection<?> d_src;
        private final Predicate<Object> d_test;

        FilteredView(Collection<?> src, Predicate<Object> test) {
            d_src = src;
            d_test = test;
        }

        @Override
        public Iterator<T> iterator() {
            Iterator<?> it = d_src.iterator();
            return new Iterator<T>() {
                private Object d_next;
                private boolean d_has;

                @Override
                public boolean hasNext() {
                    while (!d_has && it.hasNext()) {
                        Object o = it.next();
                        if (d_test.test(o)) {
                            d_next = o;
                            d_has = true;
                        }
                    }
                    return d_has;
                }

                @SuppressWarnings("unchecked")
                @Override
                public T next() {
                    if (!hasNext())
                        throw new NoSuchElementException();
                    d_has = false;
                    return (T) d_next;
                }
            };
        }

        @Override
        public int size() {
            int n = 0;
            for (Object o : d_src)
                if (d_test.test(o))
                    n++;
            return n;
        }

        @Override
        public boolean isEmpty() {
            return !iterator().hasNext();
        }

        @Override
        public boolean isExclusive() {
            if (d_src.isEmpty())
                return false;
            for (Object o : d_src)
                if (!d_test.test(o))
                    return false;
            return true;
        }
    }

    /** A live view of the members that pass the filter. */
    @SuppressWarnings("unchecked")
    public static <T> IFilteredCollection<T> filter(Collection<? extends T> objs, Predicate<? super T> filter) {
        return new FilteredView<>(objs, o -> filter.test((T) o));
    }

    /** A live view of the members that are instances of the type. */
    public static <T> IFilteredCollection<T> filter(Collection<?> objs, Class<? super T> type) {
        return new FilteredView<>(objs, type::isInstance);
    }

    /** A live view of the members that are instances of the type and pass the filter. */
    @SuppressWarnings("unchecked")
    public static <T> IFilteredCollection<T> filter(Collection<?> objs, Class<? super T> type, Predicate<? super T> filter) {
        return new FilteredView<>(objs, o -> type.isInstance(o) && filter.test((T) o));
    }

    /** The members that are instances of the type and pass the filter, found now. */
    public static <T> List<T> preFilter(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Object o : objs)
            if (type.isInstance(o) && filter.test(type.cast(o)))
                result.add(type.cast(o));
        return result;
    }

    /** A live view of the members mapped by the function (mapped again on each pass). */
    public static <T, R> Collection<R> map(Collection<? extends T> objs, Function<? super T, ? extends R> fn) {
        return new AbstractCollection<R>() {
            @Override
            public Iterator<R> iterator() {
                Iterator<? extends T> it = objs.iterator();
                return new Iterator<R>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public R next() {
                        return fn.apply(it.next());
                    }
                };
            }

            @Override
            public int size() {
                return objs.size();
            }
        };
    }

    /** The members of the set mapped by the function, found now, in the set's order. */
    public static <T, R> Set<R> map(Set<? extends T> objs, Function<? super T, ? extends R> fn) {
        Set<R> result = new LinkedHashSet<>();
        for (T t : objs)
            result.add(fn.apply(t));
        return result;
    }

    /** A live view of the members of the list mapped by the function (mapped on each access). */
    public static <T, R> List<R> map(List<? extends T> objs, Function<? super T, ? extends R> fn) {
        return new AbstractList<R>() {
            @Override
            public R get(int index) {
                return fn.apply(objs.get(index));
            }

            @Override
            public int size() {
                return objs.size();
            }
        };
    }

    /** The concatenation of the collections the function gives for each member, found now. */
    public static <T, R> List<R> flatMap(Collection<? extends T> objs, Function<? super T, ? extends Collection<? extends R>> fn) {
        List<R> result = new ArrayList<>();
        for (T t : objs) {
            Collection<? extends R> c = fn.apply(t);
            if (c != null)
                result.addAll(c);
        }
        return result;
    }

    /** A new list with the members in reverse order. */
    public static <T> List<T> reverse(Collection<? extends T> objs) {
        List<T> result = new ArrayList<>(objs);
        Collections.reverse(result);
        return result;
    }

    /** Reverses the array in place and returns it. */
    public static <T> T[] reverse(T[] arr) {
        for (int i = 0, j = arr.length - 1; i < j; i++, j--) {
            T t = arr[i];
            arr[i] = arr[j];
            arr[j] = t;
        }
        return arr;
    }

    /** The last member, if any. */
    public static <T> Optional<T> getLast(Collection<? extends T> objs) {
        if (objs.isEmpty())
            return Optional.empty();
        if (objs instanceof List)
            return Optional.ofNullable(((List<? extends T>) objs).get(objs.size() - 1));
        T last = null;
        for (T t : objs)
            last = t;
        return Optional.ofNullable(last);
    }

    public static boolean contains(Object obj, Object... objs) {
        for (Object o : objs)
            if (Objects.equals(o, obj))
                return true;
        return false;
    }

    /** True if all members are equal (or there are fewer than two). */
    public static boolean isUniform(Collection<?> objs) {
        Iterator<?> it = objs.iterator();
        if (!it.hasNext())
            return true;
        Object first = it.next();
        while (it.hasNext())
            if (!Objects.equals(first, it.next()))
                return false;
        return true;
    }

    public static <T> boolean isUniform(T[] objs) {
        return isUniform(Arrays.asList(objs));
    }

    /** The number of leading members equal to the first one. */
    public static int getUniformCount(Collection<?> objs) {
        return getUniformCount(objs, Objects::equals);
    }

    /** The number of leading members that match the first one. */
    public static <T> int getUniformCount(Collection<? extends T> objs, BiPredicate<? super T, ? super T> match) {
        Iterator<? extends T> it = objs.iterator();
        if (!it.hasNext())
            return 0;
        T first = it.next();
        int n = 1;
        while (it.hasNext() && match.test(first, it.next()))
            n++;
        return n;
    }

    /** The most frequent member with its count (the first such member on a tie); null if empty. */
    public static <T> Pair<T, Integer> getMaxOccurrence(Collection<? extends T> objs, Class<T> type) {
        Map<T, Integer> counts = new LinkedHashMap<>();
        for (T t : objs)
            counts.merge(t, 1, Integer::sum);
        Pair<T, Integer> best = null;
        for (Map.Entry<T, Integer> e : counts.entrySet())
            if (best == null || e.getValue() > best.v2)
                best = new Pair<>(e.getKey(), e.getValue());
        return best;
    }

    /**
     * Splits the list into runs of consecutive members whose keys match, and hands each run, its
     * offset and its key to the consumer.
     */
    public static <T, K> void groupSequentialMatches(List<? extends T> objs, Function<? super T, ? extends K> key,
            BiPredicate<? super K, ? super K> match, TriConsumer<List<T>, Integer, K> consumer) {
        int start = 0;
        while (start < objs.size()) {
            K k = key.apply(objs.get(start));
            int end = start + 1;
            while (end < objs.size() && match.test(k, key.apply(objs.get(end))))
                end++;
            consumer.accept(new ArrayList<T>(objs.subList(start, end)), start, k);
            start = end;
        }
    }

    public static <T, K> void groupSequentialMatches(List<? extends T> objs, Function<? super T, ? extends K> key,
            TriConsumer<List<T>, Integer, K> consumer) {
        groupSequentialMatches(objs, key, Objects::equals, consumer);
    }

    /** Calls the consumer with the value of each entry whose class is the type or a supertype of it. */
    public static <V> void findObjectsForClass(Map<Class<?>, V> map, Class<?> type, Consumer<? super V> consumer) {
        for (Map.Entry<Class<?>, V> e : map.entrySet())
            if (e.getKey().isAssignableFrom(type))
                consumer.accept(e.getValue());
    }

    /** The constants of the enum that pass the filter. */
    public static <E extends Enum<E>> EnumSet<E> filterEnum(Class<E> type, Predicate<? super E> filter) {
        EnumSet<E> set = EnumSet.noneOf(type);
        for (E e : type.getEnumConstants())
            if (filter.test(e))
                set.add(e);
        return set;
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumSet<E> toSet(Class<E> type, E... values) {
        EnumSet<E> set = EnumSet.noneOf(type);
        Collections.addAll(set, values);
        return set;
    }

    // ---- arrays ----

    /** The members in an array of the class given. */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> objs, Class<? super T> type) {
        return objs.toArray((T[]) Array.newInstance(type, objs.size()));
    }

    /** The members in an array of their most specific common class. */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> objs) {
        Class<?> common = null;
        for (T t : objs) {
            if (t == null)
                continue;
            if (common == null)
                common = t.getClass();
            while (!common.isInstance(t))
                common = common.getSuperclass();
        }
        return objs.toArray((T[]) Array.newInstance(common == null ? Object.class : common, objs.size()));
    }

    public static int[] toIntArray(Collection<? extends Number> objs) {
        int[] a = new int[objs.size()];
        int i = 0;
        for (Number n : objs)
            a[i++] = n.intValue();
        return a;
    }

    public static double[] toDoubleArray(Collection<? extends Number> objs) {
        double[] a = new double[objs.size()];
        int i = 0;
        for (Number n : objs)
            a[i++] = n.doubleValue();
        return a;
    }

    /** The ints from (inclusive) to (exclusive). */
    public static int[] sequentialList(int from, int to) {
        int[] a = new int[Math.max(0, to - from)];
        for (int i = 0; i < a.length; i++)
            a[i] = from + i;
        return a;
    }

    /** Sorts the ints with the comparator (stable). */
    public static void sort(int[] a, IntBinaryOperator comparator) {
        Integer[] boxed = new Integer[a.length];
        for (int i = 0; i < a.length; i++)
            boxed[i] = a[i];
        Arrays.sort(boxed, (x, y) -> comparator.applyAsInt(x, y));
        for (int i = 0; i < a.length; i++)
            a[i] = boxed[i];
    }

    /** Rotates the array left by count places (the member at count comes first). */
    public static void rotate(int[] a, int count) {
        if (a.length == 0)
            return;
        int n = ((count % a.length) + a.length) % a.length;
        int[] copy = a.clone();
        for (int i = 0; i < a.length; i++)
            a[i] = copy[(i + n) % a.length];
    }

    /** An iterator that gives the value count times. */
    public static <T> Iterator<T> iterate(T value, int count) {
        return new Iterator<T>() {
            private int d_left = count;

            @Override
            public boolean hasNext() {
                return d_left > 0;
            }

            @Override
            public T next() {
                if (d_left <= 0)
                    throw new NoSuchElementException();
                d_left--;
                return value;
            }
        };
    }

    /** True if any of the bits of the mask is set in the flags. */
    public static boolean testAny(int flags, int mask) {
        return (flags & mask) != 0;
    }

    // ---- equality of surrogates ----

    /** Null-safe hash code, deep for arrays, by element for collections, by class for surrogates. */
    public static int hashCode(Object obj) {
        if (obj == null)
            return 0;
        if (obj instanceof ISurrogate || obj instanceof ICyclicSurrogate)
            return obj.getClass().getName().hashCode();
        if (obj instanceof Set) {
            int h = 0;
            for (Object o : (Set<?>) obj)
                h += hashCode(o);
            return h;
        }
        if (obj instanceof Collection) {
            int h = 1;
            for (Object o : (Collection<?>) obj)
                h = 31 * h + hashCode(o);
            return h;
        }
        if (obj instanceof Map) {
            int h = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet())
                h += hashCode(e.getKey()) ^ hashCode(e.getValue());
            return h;
        }
        if (obj.getClass().isArray())
            return Arrays.deepHashCode(new Object[] { obj });
        return obj.hashCode();
    }

    /** Equality that lets surrogates, collections, maps and arrays compare their contents as surrogates. */
    public static boolean equal(Object a, Object b) {
        return equal(a, b, new HashSet<>());
    }

    public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof ICyclicSurrogate) {
            UnorderedPair<Object, Object> key = new UnorderedPair<>(new IdKey(a), new IdKey(b));
            if (!comparedSet.add(key))
                return true;
            return ((ICyclicSurrogate) a).cyclicEquals(b, comparedSet);
        }
        if (a instanceof ISurrogate)
            return ((ISurrogate) a).surrogateEquals(b);
        if (a instanceof Set && b instanceof Set)
            return surrogateSetsEqual((Set<?>) a, (Set<?>) b, comparedSet);
        if (a instanceof List && b instanceof List)
            return surrogateListsEqual((List<?>) a, (List<?>) b, comparedSet);
        if (a instanceof Map && b instanceof Map)
            return surrogateMapsEqual((Map<?, ?>) a, (Map<?, ?>) b, false, comparedSet);
        if (a.getClass().isArray() && b.getClass().isArray()) {
            int n = Array.getLength(a);
            if (n != Array.getLength(b))
                return false;
            for (int i = 0; i < n; i++)
                if (!equal(Array.get(a, i), Array.get(b, i), comparedSet))
                    return false;
            return true;
        }
        return a.equals(b);
    }

    /** True if each member of one collection has a surrogate-equal member in the other, and sizes match. */
    public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b) {
        return surrogateSetsEqual(a, b, new HashSet<>());
    }

    public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b)
            return true;
        if (a == null || b == null || a.size() != b.size())
            return false;
        List<Object> left = new ArrayList<>(b);
        outer:
        for (Object x : a) {
            for (Iterator<Object> it = left.iterator(); it.hasNext();)
                if (equal(x, it.next(), comparedSet)) {
                    it.remove();
                    continue outer;
                }
            return false;
        }
        return true;
    }

    public static boolean surrogateListsEqual(Collection<?> a, Collection<?> b) {
        return surrogateListsEqual(a, b, new HashSet<>());
    }

    public static boolean surrogateListsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b)
            return true;
        if (a == null || b == null || a.size() != b.size())
            return false;
        Iterator<?> ib = b.iterator();
        for (Object x : a)
            if (!equal(x, ib.next(), comparedSet))
                return false;
        return true;
    }

    /** True if the maps have surrogate-equal keys mapping to surrogate-equal values (in the same order if ordered). */
    public static boolean surrogateMapsEqual(Map<?, ?> a, Map<?, ?> b, boolean ordered) {
        return surrogateMapsEqual(a, b, ordered, new HashSet<>());
    }

    public static boolean surrogateMapsEqual(Map<?, ?> a, Map<?, ?> b, boolean ordered,
            HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b)
            return true;
        if (a == null || b == null || a.size() != b.size())
            return false;
        List<Map.Entry<?, ?>> left = new ArrayList<>(b.entrySet());
        outer:
        for (Map.Entry<?, ?> x : a.entrySet()) {
            for (Iterator<Map.Entry<?, ?>> it = left.iterator(); it.hasNext();) {
                Map.Entry<?, ?> y = it.next();
                if (equal(x.getKey(), y.getKey(), comparedSet) && equal(x.getValue(), y.getValue(), comparedSet)) {
                    it.remove();
                    continue outer;
                }
                if (ordered)
                    return false;
            }
            return false;
        }
        return true;
    }

    // ---- maps for JSON output ----

    /** Puts the value under subKey in the sub-map kept under key, creating the sub-map if needed. */
    @SuppressWarnings("unchecked")
    public static <K> void mapPutSubObject(Map<K, ?> map, K key, Object subKey, Object value) {
        Object sub = map.get(key);
        if (!(sub instanceof Map)) {
            sub = new LinkedHashMap<Object, Object>();
            ((Map<K, Object>) map).put(key, sub);
        }
        ((Map<Object, Object>) sub).put(subKey, value);
    }

    // ---- strings and numbers ----

    /** Parses a number, accepting a comma as the decimal mark, surrounding text and units; NaN if none. */
    public static double parseDoubleRobust(String s) {
        if (s == null)
            return Double.NaN;
        String t = s.trim();
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            // try the forms below
        }
        if (t.indexOf(',') >= 0 && t.indexOf('.') < 0)
            t = t.replace(',', '.');
        else
            t = t.replace(",", "");
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|[-+]?(?i:inf(inity)?)|(?i:nan)").matcher(t);
        if (!m.find())
            return Double.NaN;
        String num = m.group();
        String lower = num.toLowerCase();
        if (lower.contains("inf"))
            return lower.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        if (lower.equals("nan"))
            return Double.NaN;
        return Double.parseDouble(num);
    }

    /** "Some name_here" becomes "someNameHere". */
    public static String toCamelCase(String s) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                upper = sb.length() > 0;
                continue;
            }
            if (sb.length() == 0)
                sb.append(Character.toLowerCase(c));
            else if (upper)
                sb.append(Character.toUpperCase(c));
            else
                sb.append(c);
            upper = false;
        }
        return sb.toString();
    }

    /** The string cut to maxLen characters, ending in "..." when cut. */
    public static String truncate(String s, int maxLen) {
        if (s == null || s.length() <= maxLen)
            return s;
        if (maxLen <= 3)
            return s.substring(0, Math.max(0, maxLen));
        return s.substring(0, maxLen - 3) + "...";
    }

    // ---- system properties ----

    public static boolean testSystemProp(String name) {
        return Boolean.parseBoolean(System.getProperty(name));
    }

    public static double getSystemDouble(String name, double def) {
        String v = System.getProperty(name);
        if (v == null)
            return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int getSystemInt(String name, int def) {
        String v = System.getProperty(name);
        if (v == null)
            return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- random values and colours ----

    private static final Random s_random = new Random();

    /** A new seed drawn from the generator. */
    public static long randomSeed(Random rng) {
        return rng.nextLong();
    }

    /** A random saturated colour. */
    public static Color newRandomColor() {
        synchronized (s_random) {
            return Color.getHSBColor(s_random.nextFloat(), 0.5f + 0.5f * s_random.nextFloat(), 0.6f + 0.4f * s_random.nextFloat());
        }
    }

    /** A random light (pastel) colour. */
    public static Color newRandomLightColor() {
        synchronized (s_random) {
            return Color.getHSBColor(s_random.nextFloat(), 0.2f + 0.3f * s_random.nextFloat(), 0.9f + 0.1f * s_random.nextFloat());
        }
    }

    /** A colour component from 0..1 as an unsigned byte 0..255. */
    public static byte toCCb(float c) {
        return (byte) Math.round(Math.max(0f, Math.min(1f, c)) * 255f);
    }

    /** An unsigned byte colour component 0..255 as 0..1. */
    public static float toCCf(byte c) {
        return (c & 0xff) / 255f;
    }

    // ---- reflection ----

    /** Sets a final field (for reading old forms of objects); throws if the field is missing. */
    public static void assignFinalField(Object obj, Class<?> declaringClass, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        Field f = declaringClass.getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(obj, value);
    }

    /** The values of the fields of the class (and its superclasses) of the type with all the modifiers. */
    public static <T> List<T> getAllDeclaredMembers(Class<?> clazz, Object obj, Class<T> type, int modifiers) {
        List<T> result = new ArrayList<>();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
            chain.add(0, c);
        for (Class<?> c : chain)
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & modifiers) != modifiers || !type.isAssignableFrom(f.getType()))
                    continue;
                if (Modifier.isStatic(f.getModifiers()) == (obj != null))
                    continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(obj);
                    if (v != null)
                        result.add(type.cast(v));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        return result;
    }
}
