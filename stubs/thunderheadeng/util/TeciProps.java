// Small replacement of the vendor class thunderheadeng.util.TeciProps, written from its callers.
package thunderheadeng.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;

import thunderheadeng.units.UnitDouble;

/**
 * Properties (a prefs file: key=value text) read and written through {@link TypedProp}s, which
 * convert the text to and from their type and give their default when a key is missing or bad.
 */
public class TeciProps extends Properties {
    private static final long serialVersionUID = 1L;

    public TeciProps() {
    }

    public TeciProps(Properties defaults) {
        super(defaults);
    }

    /** Reads the properties of the file (a missing file gives none). */
    public void load(File file) throws IOException {
        if (!file.isFile())
            return;
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
    }

    /** Writes the properties to the file, creating its folder if needed. */
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store(out, null);
        }
    }

    public <T> T get(TypedProp<T> prop) {
        return parse(prop, getProperty(prop.key));
    }

    /** The value given as a system property (-Dkey=value) if there is one, else the stored value. */
    public <T> T getSystemOverLocal(TypedProp<T> prop) {
        String sys = System.getProperty(prop.key);
        return sys != null ? parse(prop, sys) : get(prop);
    }

    public <T> void set(TypedProp<T> prop, T value) {
        if (value == null)
            remove(prop.key);
        else
            setProperty(prop.key, format(value));
    }

    /** Sets the value, or removes the key when the value equals the default. */
    public <T> void setIfNotDefault(TypedProp<T> prop, T value) {
        if (Objects.equals(value, prop.defVal))
            remove(prop.key);
        else
            set(prop, value);
    }

    public <T> void remove(TypedProp<T> prop) {
        remove(prop.key);
    }

    public <T> boolean isDefined(TypedProp<T> prop) {
        return containsKey(prop.key);
    }

    public double getDouble(TypedProp<Double> prop) {
        Double d = get(prop);
        return d == null ? 0 : d;
    }

    public float getFloat(TypedProp<Float> prop) {
        Float f = get(prop);
        return f == null ? 0 : f;
    }

    public int getInt(TypedProp<Integer> prop) {
        Integer i = get(prop);
        return i == null ? 0 : i;
    }

    public long getLong(TypedProp<Long> prop) {
        Long l = get(prop);
        return l == null ? 0 : l;
    }

    public boolean getBoolean(TypedProp<Boolean> prop) {
        Boolean b = get(prop);
        return b != null && b;
    }

    public String getString(TypedProp<String> prop) {
        return get(prop);
    }

    public UnitDouble getUnitDouble(TypedProp<UnitDouble> prop) {
        return get(prop);
    }

    private static String format(Object value) {
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        if (value instanceof UnitDouble) {
            UnitDouble ud = (UnitDouble) value;
            return ud.getValueNoUnit() + " " + ud.getUnit();
        }
        return String.valueOf(value);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T> T parse(TypedProp<T> prop, String text) {
        if (text == null)
            return prop.defVal;
        Class<T> type = prop.type;
        try {
            Object v;
            String s = text.trim();
            if (type == null || type == String.class || type == Object.class)
                v = text;
            else if (type == Boolean.class)
                v = Boolean.valueOf(s);
            else if (type == Integer.class)
                v = Integer.valueOf(s);
            else if (type == Long.class)
                v = Long.valueOf(s);
            else if (type == Double.class)
                v = Double.valueOf(s);
            else if (type == Float.class)
                v = Float.valueOf(s);
            else if (type.isEnum())
                v = Enum.valueOf((Class<Enum>) type, s);
            else if (type == UnitDouble.class)
                v = UnitDouble.parse(s);
            else
                return prop.defVal;
            return (T) v;
        } catch (RuntimeException e) {
            return prop.defVal;
        }
    }
}
