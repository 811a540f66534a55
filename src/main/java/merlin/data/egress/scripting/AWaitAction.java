package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Convenience base class to make it easy to implement IWaitAction.
 */
public abstract class AWaitAction extends AMerlinObj implements IWaitAction, ICyclicSurrogate {

    private static final long serialVersionUID = 1L;
    
    public static final Set<Object> PROP_TYPES = IWaitAction.PROP_TYPES;

    private PropertySet d_props = new PropertySet();
    
    @Override
    public AWaitAction clone() {
        AWaitAction clone = (AWaitAction) super.clone();
        // The PropertySet is cloned so the copy and the original do not share property storage.
        clone.d_props = this.d_props.clone();
        return clone;
    }
    
    @Override
    public Set<Object> getPropTypes(int options){
        return PROP_TYPES;
    }

       public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object,Object>> comparedSet){
        if(comparable == this)
            return true;
        else if (comparable == null || !comparable.getClass().equals(this.getClass()))
            return false;
        else {
            // Two actions are equal only when their classes match exactly and every typed Prop
            // compares equal, so subclasses never equal each other even if their Props match. The
            // shared compared-set is passed on so cycles between objects end the recursion.
            return d_props.cyclicCompare(((AWaitAction) comparable).d_props, getAllTypedProps().stream(), comparedSet);
        }
    }
    
    /**
     * Returns a Collection which contains all of the typed Props of this object enumerated in a type-safe way. Useful for
     * looping over all properties or to get the correct types to pass to PropertySet#get and PropertySet#set without having to cast
     * the Objects.
     */
    public Collection<? extends IPropertySet.Prop<?>> getAllTypedProps(){
        // Only the entries that are typed Props are kept, so NAME and other plain keys in
        // PROP_TYPES are skipped.
        return theUtil.filter(getPropTypes(1), IPropertySet.Prop.class);
    }

    @Override
    public AWaitAction getRestoreObj() {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        if(!(obj instanceof AWaitAction))
            return;

        AWaitAction ao = (AWaitAction) obj;
        // Updates are paused so that copying the name and every Prop through set() sends one
        // combined update rather than one per change.
        pauseUpdates();
        setName(ao.getName());
        for (IPropertySet.Prop prop : getAllTypedProps())
            set(prop, ao.get(prop));
        resumeUpdates();        
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Setting an equal value is a no-op, so no event fires.
        if(!Objects.equals(value, d_props.get(prop))) {
            d_props.setIfNotDefault(prop, value);
            changedEvt(prop);
        }
    }

    /**
     * Generic getter/setter used by PDTs.
     * <P>
     * This message will always return {@link ICompElement#NOT_SUPPORTED} if the <code>property</code> is neither the name nor a
     * {@link IPropertySet.Prop}. Otherwise the current object value is returned, which may be null.
     */
    @Override
    public Object getProperty(Object property){
        if(property == NamedMerlinObj.NAME) 
            return getName();
        else if(property instanceof IPropertySet.Prop)
            return get((IPropertySet.Prop) property);
        else
            return ICompElement.NOT_SUPPORTED;
    }

    /**
     * Generic getter/setter used by PDTs.
     * <P>
     * This message will do nothing if the <code>property</code> is neither the name nor a {@link IPropertySet.Prop}. Otherwise
     * the current object value is set, which may be null.
     */
    @Override
    public <T> void setProperty(Object property, T value){
        if(property == NamedMerlinObj.NAME) 
            setName((String) value);
        else if(property instanceof IPropertySet.Prop)
            set((IPropertySet.Prop<T>) property, value);
    }

}
