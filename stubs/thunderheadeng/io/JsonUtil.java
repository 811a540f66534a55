// Small replacement of the vendor class thunderheadeng.io.JsonUtil, written from its callers.
package thunderheadeng.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Helpers between json-simple values and Java values. Tuples are written as arrays of numbers.
 */
public class JsonUtil {

    /** The value as a number; fails with a message naming its type when it is not one. */
    public static Number asNum(Object jval) {
        if (jval instanceof Number)
            return (Number) jval;
        throw new IllegalArgumentException("Expected a JSON number, found: " + jval);
    }

    public static Number getNum(Object jval) {
        return asNum(jval);
    }

    /** The number under key, or defVal when the key is missing or null. */
    public static Number getNum(JSONObject jobj, String key, Number defVal) {
        Object v = jobj.get(key);
        return v == null ? defVal : asNum(v);
    }

    private static Object getRequired(JSONObject jobj, String key) {
        Object v = jobj.get(key);
        if (v == null)
            throw new IllegalArgumentException("Missing JSON value: " + key);
        return v;
    }

    public static double getDouble(JSONObject jobj, String key) {
        return asNum(getRequired(jobj, key)).doubleValue();
    }

    public static int getInt(JSONObject jobj, String key) {
        return asNum(getRequired(jobj, key)).intValue();
    }

    public static long getLong(JSONObject jobj, String key) {
        return asNum(getRequired(jobj, key)).longValue();
    }

    /** The enum constant named by the string under key (its name, in any case). */
    public static <E extends Enum<E>> E getEnum(JSONObject jobj, String key, Class<E> clazz) {
        String name = getRequired(jobj, key).toString();
        for (E e : clazz.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name))
                return e;
        }
        throw new IllegalArgumentException(String.format("No %s named %s", clazz.getSimpleName(), name));
    }

    private static double[] getNums(JSONArray jarr, int n) {
        if (jarr.size() != n)
            throw new IllegalArgumentException(String.format("Expected %d numbers, found: %s", n, jarr));
        double[] v = new double[n];
        for (int i = 0; i < n; i++)
            v[i] = asNum(jarr.get(i)).doubleValue();
        return v;
    }

    /** An array under key; null when it is missing and nullable is set. */
    private static JSONArray getArray(JSONObject jobj, String key, boolean nullable) {
        Object v = jobj.get(key);
        if (v == null && nullable)
            return null;
        if (!(v instanceof JSONArray))
            throw new IllegalArgumentException(String.format("Expected a JSON array under %s, found: %s", key, v));
        return (JSONArray) v;
    }

    public static Point3d getPoint3d(JSONArray jarr) {
        return new Point3d(getNums(jarr, 3));
    }

    public static Point3d getPoint3d(JSONObject jobj, String key) {
        return getPoint3d(getArray(jobj, key, false));
    }

    public static Vector3d getVector3d(JSONObject jobj, String key, boolean nullable) {
        JSONArray jarr = getArray(jobj, key, nullable);
        return jarr == null ? null : new Vector3d(getNums(jarr, 3));
    }

    public static Vector4d getVector4d(JSONObject jobj, String key, boolean nullable) {
        JSONArray jarr = getArray(jobj, key, nullable);
        return jarr == null ? null : new Vector4d(getNums(jarr, 4));
    }

    /** Each element of the array, converted. */
    public static <T> List<T> getList(JSONArray jarr, Function<Object, T> convert) {
        List<T> result = new ArrayList<>(jarr.size());
        for (Object o : jarr)
            result.add(convert.apply(o));
        return result;
    }

    @SuppressWarnings("unchecked")
    public static JSONArray toJson(Tuple3d t) {
        JSONArray jarr = new JSONArray();
        jarr.add(t.x);
        jarr.add(t.y);
        jarr.add(t.z);
        return jarr;
    }

    @SuppressWarnings("unchecked")
    public static JSONArray toJson(Object[] values) {
        JSONArray jarr = new JSONArray();
        for (Object v : values)
            jarr.add(v);
        return jarr;
    }

    @SuppressWarnings("unchecked")
    public static JSONArray toJson(Collection<?> values) {
        JSONArray jarr = new JSONArray();
        jarr.addAll(values);
        return jarr;
    }

    @SuppressWarnings("unchecked")
    public static <T> JSONArray toJson(Collection<? extends T> values, Function<? super T, ?> convert) {
        JSONArray jarr = new JSONArray();
        for (T v : values)
            jarr.add(convert.apply(v));
        return jarr;
    }
}
