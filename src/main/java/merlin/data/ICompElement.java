package merlin.data;

import java.util.Optional;
import java.util.Set;

import merlin.util.MerlinUtil;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;

/**
 * Interface for Merlin element types that have a name, are supported by
 * the Composite class, and expose properties.
 */
public interface ICompElement extends INamed, IMerlinObj {
    
    /** Signifies that a property value is
     * non-uniform across the elements of a group. */
    public static final Object NON_UNIFORM = new Object();
    
    /** Signifies that a property is not supported by the element. */
    public static final Object NOT_SUPPORTED = new Object();
    
    /** Used by getPropTypes methods to indicate that only local
     * properties of a Composite are to be returned. */
    public static final int OPT_LOCAL_ONLY = 0x01;
    /** Used by getPropTypes method to indicate that only the intersection
     * (but not the union) of the supported properties of all involved
     * elements should be returned. */
    public static final int OPT_INTERSECTION = 0x02;
    
    Set<Object> getPropTypes(int options);
    
    default boolean isSupportedLocally(final Object prop)
    { return this.getPropTypes(OPT_LOCAL_ONLY).contains(prop); }
    
    <T> void setProperty(Object property, T value);
    
    <T> T getProperty(Object property);
    
    /**
     * Retrieves the value of a Prop for this ICompElement.
     * <p>
     * This method delegates to {@link #getProperty(Object)}; it does
     * NOT check whether {@link #getPropTypes(int)} actually returns this
     * Prop.
     * </p>
     * 
     * @return An empty Optional if {@link #getProperty(Object)} returns
     * {@link #NON_UNIFORM}, {@link #NOT_SUPPORTED} or {@code null};
     * otherwise the value returned by {@link #getProperty(Object)}.
     * 
     * @see #getNullableProp(IPropertySet.Prop)
     */
    default <T> Optional<T> getProp(final IPropertySet.Prop<T> prop) {
        Object val = this.getProperty(prop);
        // Both markers are compared by identity, since each is a unique Object instance.
        if(val == NON_UNIFORM || val == NOT_SUPPORTED)
            return Optional.empty();
        return Optional.ofNullable((T)val);
    }
    
    /**
     * Like {@link #getProp(IPropertySet.Prop)}, but respect potential
     * {@code null} values of the property via the {@link Nullable} type.
     * 
     * @see #getProp(IPropertySet.Prop)
     */
    default <T> Optional<Nullable<T>>
    getNullableProp(final IPropertySet.Prop<T> prop) {
        Object val = this.getProperty(prop);
        if(val == NON_UNIFORM || val == NOT_SUPPORTED)
            return Optional.empty();
        else return Optional.of(Nullable.<T>of((T)val));
    }
    
    /** Behaves equivalent to {@link #setProperty(Object, Object)}. */
    default <T> void setProp(final IPropertySet.Prop<T> prop, final T val)
    { this.setProperty(prop, val); }
    
    @Override
    default boolean isSetNameSupported()
    { return MerlinUtil.isNonRoot(this); }
    
}
