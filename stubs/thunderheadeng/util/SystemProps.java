// Small replacement of the vendor class thunderheadeng.util.SystemProps, written from its callers.
package thunderheadeng.util;

/** Settings read from the system properties (-Dkey=value), with their defaults. */
public class SystemProps {
    private static final TeciProps s_props = new TeciProps();

    /** The value of the system property named by the setting, or its default. */
    public static <T> T get(TypedProp<T> prop) {
        return s_props.getSystemOverLocal(prop);
    }
}
