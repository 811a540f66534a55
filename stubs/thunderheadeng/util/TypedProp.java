// Small replacement of the vendor class thunderheadeng.util.TypedProp, written from its callers.
package thunderheadeng.util;

/**
 * A named preference or setting with its type and default value (see {@link TeciProps}); a
 * property key of any {@link IPropertySet}, its key being the name.
 */
public class TypedProp<T> extends IPropertySet.Prop<T> {
    private static final long serialVersionUID = 1L;

    /** The name of the setting (the same object as the property's key). */
    public final String key;

    public TypedProp(String key, T defVal) {
        super(key, defVal);
        this.key = key;
    }

    public TypedProp(String key, Class<T> type) {
        super(key, type);
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
