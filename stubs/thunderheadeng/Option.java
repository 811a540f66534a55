// Small replacement of the vendor class thunderheadeng.Option, written from its callers.
package thunderheadeng;

import java.util.function.Function;

/**
 * A setting read from a system property, else an environment variable, else its default; a value
 * that does not parse gives the default.
 */
public class Option<T> {
    private final String d_property;
    private final String d_envVar;
    private final String d_key;
    private final T d_default;
    private final Function<String, T> d_parser;

    public Option(String property, String envVar, String key, T defaultValue, Function<String, T> parser) {
        d_property = property;
        d_envVar = envVar;
        d_key = key;
        d_default = defaultValue;
        d_parser = parser;
    }

    public T getValue() {
        String s = d_property == null ? null : System.getProperty(d_property);
        if (s == null && d_envVar != null)
            s = System.getenv(d_envVar);
        if (s == null)
            return d_default;
        try {
            return d_parser.apply(s.trim());
        } catch (RuntimeException e) {
            return d_default;
        }
    }

    @Override
    public String toString() {
        return d_key + "=" + getValue();
    }
}
