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
public class TeciProps extends Properties implements IPropertySet {
    private static final long serialVersionUID = 1L;

    public TeciProps() {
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

    /** The number under the key, or the default when it is missing or not a number. */
    public double getDouble(String key, double def) {
        String s = getProperty(key);
        if (s == null)
            return def;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Stores the value's text under the key (removes the key for null). */
    public void set(String key, Object value) {
        if (value == null)
            remove(key);
        else
            setProperty(key, format(value));
    }

    // Typed properties of a property set, kept under the text of their keys.

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop) {
        Class<T> type = prop.type != null ? prop.type : (Class<T>) Object.class;
        return parse(new TypedProp<>(String.valueOf(prop.key), type), getProperty(String.valueOf(prop.key)), prop.defVal);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        set(String.valueOf(prop.key), val);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        remove(String.valueOf(prop.key));
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return containsKey(String.valueOf(prop.key));
    }

    public <T> T get(TypedProp<T> prop) {
        return parse(prop, getProperty(prop.key), prop.defVal);
    }

    /** The value given as a system property (-Dkey=value) if there is one, else the stored value. */
    public <T> T getSystemOverLocal(TypedProp<T> prop) {
        String sys = System.getProperty(prop.key);
        return sys != null ? parse(prop, sys, prop.defVal) : get(prop);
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

    /** The enum constant named by the text setting; the default's constant when it names none. */
    public <E extends Enum<E>> E getEnum(TypedProp<String> prop, Class<E> type) {
        String name = get(prop);
        for (E e : type.getEnumConstants())
            if (e.name().equals(name))
                return e;
        for (E e : type.getEnumConstants())
            if (e.name().equals(prop.defVal))
                return e;
        return null;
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
    private static <T> T parse(TypedProp<T> prop, String text, T def) {
        if (text == null)
            return def;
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
                return def;
            return (T) v;
        } catch (RuntimeException e) {
            return def;
        }
    }
}
