/*
 * Holds the single choice of which occupant targets an agent gives up, stored as the WHICH
 * property in a PropertySet and defaulting to ALL. The action's name is derived from that choice
 * and cannot be set. The action reports itself as immediate, not terminal and not required to be
 * last. Property edits made through set or setProperty fire a change event only when the value
 * differs, while restoreFrom copies values straight into the PropertySet between pauseUpdates and
 * resumeUpdates.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/**
 * Makes an Agent abandon its target(s).
 */
public class AbandonOccTargets extends AMerlinObj implements IBehaviorAction {

    private static final long serialVersionUID = 1L;

    /**
     * Values indicating which target(s) to abandon.
     */
    public enum Which {
        /**
         * Each constant carries a short label and a longer description, both passed through
         * Intl.intl when the enum is initialised.
         */
        MOST_RECENT(Intl.intl("Most Recent"), Intl.intl("Abandons the most recently used occupant target.")),
        ALL(Intl.intl("All"), Intl.intl("Abandons all reserved occupant targets."));
        
        public final String shortDesc, longDesc;
        
        Which(String shortDesc, String longDesc){
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
        }
    }

    /**
     * Indicates which target(s) to abandon.
     *
     * @see Which
     */
    public static final IPropertySet.Prop<Which> WHICH = new IPropertySet.Prop<>(-1289179601, Which.ALL);

    /**
     * A list of all Props on this class, to provide a canonical ordering.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AbandonOccTargets.class);

    /**
     * Combines every public static Prop of this class with NamedMerlinObj.NAME, so property
     * editors also see the derived name.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(new LinkedIdentityHashSet(ALL_PROPS), new Object[]{NamedMerlinObj.NAME});

    /**
     * The Props of this Action.
     */
    private PropertySet d_props = new PropertySet();

    @Override
    public AbandonOccTargets clone() {
        // The clone gets its own copy of d_props, so a later set on the clone does not keep
        // writing through the original's d_props reference.
        AbandonOccTargets clone = (AbandonOccTargets) super.clone();
        clone.d_props = this.d_props.clone();
        return clone;
    }

    @Override
    public AbandonOccTargets getRestoreObj() {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        if(!(obj instanceof AbandonOccTargets))
            return;

        AbandonOccTargets ao = (AbandonOccTargets) obj;
        pauseUpdates();
        // Writes into d_props directly rather than through set, so no changedEvt is raised for
        // each copied property.
        for (IPropertySet.Prop prop : ALL_PROPS)
            d_props.setIfNotDefault(prop, ao.d_props.get(prop));
        resumeUpdates();
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean mustBeLast() {
        return false;
    }

    /**
     * Returns true, unlike AssistOccupants, which returns false.
     */
    @Override
    public boolean isImmediate() {
        return true;
    }

    /**
     * The name is derived from WHICH.
     */
    @Override
    public String getName() {
        // For example, WHICH = MOST_RECENT gives "Abandon Most Recent Occ Target", and the default
        // ALL gives "Abandon All Occ Targets".
        switch(get(WHICH)){
            case MOST_RECENT:
                return Intl.intl("Abandon Most Recent Occ Target");
            case ALL:
                return Intl.intl("Abandon All Occ Targets");
            default:
                assert false;
                return "";
        }
    }

    /**
     * Ignoring the name keeps getName in step with WHICH, including when restoreFrom or a property
     * editor passes a name in.
     */
    @Override
    public void setName(String name) {
        // do nothing. The name is always derived from WHICH.
    }

    @Override
    public Set<Object> getPropTypes(int options){
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(Object property){
        if(property instanceof IPropertySet.Prop)
            return get((IPropertySet.Prop) property);
        else if(property == NamedMerlinObj.NAME) 
            return getName();
        else
            return ICompElement.NOT_SUPPORTED;

    }

    @Override
    public <T> void setProperty(Object property, T value){
        if(property instanceof IPropertySet.Prop)
            set((IPropertySet.Prop<T>) property, value);
        else if(property == NamedMerlinObj.NAME) 
            setName((String) value);
    }

    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Compares with Objects.equals, so storing an equal value again fires no change event.
        if(!Objects.equals(value, d_props.get(prop))) {
            d_props.setIfNotDefault(prop, value);
            changedEvt(prop);
        }
    }

    @Override
    public boolean surrogateEquals(Object comparable) {
        if(comparable == this)
            return true;

        if(comparable == null || !getClass().equals(comparable.getClass()))
            return false;

        // Equal when both abandon the same target(s)
        AbandonOccTargets aoc = (AbandonOccTargets) comparable;
        // WHICH is an enum, so comparing with == is the same as comparing with equals.
        return  get(WHICH) == aoc.get(WHICH);
    }
}
