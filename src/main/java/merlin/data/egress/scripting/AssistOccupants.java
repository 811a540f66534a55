/*
 * Directs agents to help an AssistedEvacTeam, whose reference is kept as the TEAM property in a
 * PropertySet. The constructor stores the team without firing an event, and getName and the
 * Destination class both read TEAM, so TEAM must not be null. Each Destination is an inner object
 * tied to its action, and two Destinations are equal when their actions' teams are equal. The TEAM
 * reference is registered as a weak dependency through takeDepSnapshot. When that dependency is
 * replaced, replaceDependency switches TEAM to the replacement team, or to the data's default team
 * when the replacement is null.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Direct Agents to assist Occupants with their evacuation.
 */
public class AssistOccupants extends AMerlinObj implements IDestinationAction, IDirectDependent<MerlinData>, ICyclicSurrogate {

    private static final long serialVersionUID = 1L;

    /**
     * The AssistedEvacTeam that needs help. Must be non-null for the AssistOccupants to function correctly.
     */
    public static final IPropertySet.Prop<AssistedEvacTeam> TEAM = new IPropertySet.Prop<>("AssistOccupants.TEAM", null);

    /**
     * The property types of this obj, in canonical order.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME,
                                                                   TEAM});

    /**
     * A list of all Props on this class.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AssistOccupants.class);

    /**
     * The PropertySet for this obj.
     */
    private PropertySet d_props = new PropertySet();

    /**
     * Ctor.
     */
    public AssistOccupants(AssistedEvacTeam team){
        // Must set this prop because it can't be null.
        // Set directly on the PropertySet, without firing a change event.
        d_props.set(TEAM, team);
    }

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException{
        in.defaultReadObject();
    }

    @Override
    public AssistOccupants clone() {
        AssistOccupants clone = (AssistOccupants) super.clone();
        clone.d_props = this.d_props.clone();
        return clone;
    }

    @Override
    public AssistOccupants getRestoreObj() {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        if(!(obj instanceof AssistOccupants))
            return;

        AssistOccupants ao = (AssistOccupants) obj;
        pauseUpdates();
        for (IPropertySet.Prop prop : ALL_PROPS)
            d_props.setIfNotDefault(prop, ao.d_props.get(prop));
        resumeUpdates();
    }

    @Override
    public boolean mustBeLast() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public String getName() {
        // Calls getName on TEAM, so a null TEAM would throw here; with a team named "Floor
        // Wardens" the result is "Assist <Floor Wardens>".
        return String.format(Intl.intl("Assist <%s>"), get(TEAM).getName());
    }

    @Override
    public void setName(String name) {
        // do nothing. The name is always derived from TEAM.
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
        if(property instanceof IPropertySet.Prop){
            set((IPropertySet.Prop<T>) property, value);
        } else if(property == NamedMerlinObj.NAME) 
            setName((String) value);
    }

    /**
     * Convenience.
     */
    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    /**
     * Convenience.
     */
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Compares references, not equals, so a distinct but equal team object is still stored and
        // still fires changedEvt.
        if(value != d_props.get(prop)) {
            d_props.setIfNotDefault(prop, value);
            changedEvt(prop);
        }
    }

    @Override
    public IDestination getDestination() {
        // Builds a new Destination on each call, so callers that compare destinations depend on
        // equals and hashCode below rather than on identity.
        return new Destination();
    }

    public class Destination implements IDestination {

        @Override
        public IUnreachable getUnreachable(IEgressComp source) {
            return null;
        }

        @Override
        public boolean equals(Object obj){
            // Two Destinations are equal when their teams are equal by equals, even when they come
            // from different AssistOccupants objects.
            return  (obj == this ||
                    obj instanceof Destination &&
                    (((Destination) obj).getAction()).get(TEAM).equals(AssistOccupants.this.get(TEAM)));
        }

        @Override
        public int hashCode(){
            // Uses only the team's hash code, so it agrees with equals: Destinations whose teams
            // are equal get the same hash.
            return 0xfa9832f ^ getAction().get(TEAM).hashCode();
        }

        protected AssistOccupants getAction() {
            return AssistOccupants.this;
        }

        @Override
        public Collection<? extends IEgressComp> getExitComponents() throws Exception{
            // Always throws a plain Exception, so callers must handle a failure when they ask an
            // assist destination for its exit components.
            throw new Exception();
        }
    }

    @Override
    public void replaceDependency(MerlinData md, Object old, Object replacement){
        // Only a non-null old value is expected here.
        assert old != null;

        // Any other kind of dependency is ignored, and TEAM is left as it is.
        if(old instanceof AssistedEvacTeam){
            if(replacement != null){
                // Goes through setProperty and set, so a change event fires when the new team is a
                // different reference.
                setProperty(TEAM, replacement);
            } else {
                // When the team is removed without a replacement, the default team from md takes
                // its place instead of leaving TEAM null.
                setProperty(TEAM, md.assistedEvacTeams.getDefault());
            }
        }
    }

    public void takeDepSnapshot(DepList deps){
        // The weak link on the current team is what later leads replaceDependency to be called
        // with that team as old.
        deps.add(DLink.WEAK, getProperty(TEAM));
    }

    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object,Object>> comparedSet){
        if(comparable == this)
            return true;
        else if (comparable == null || getClass() != comparable.getClass())
            return false;
        else {
            AssistOccupants comparableAction = (AssistOccupants) comparable;
            // Passes comparedSet on to theUtil.equal, which tracks object pairs during comparison,
            // so equality depends only on the teams and not on the derived name.
            return theUtil.equal(getProperty(TEAM), comparableAction.getProperty(TEAM), comparedSet);
        }
    }

    private int surrogateHashCode() {
        return hashCode();
    }

}
