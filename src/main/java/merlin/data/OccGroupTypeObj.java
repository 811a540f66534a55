package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

public class OccGroupTypeObj extends OccGroupObj implements Serializable, IDirectDependent<MerlinData>, ISurrogate
{
    static final long serialVersionUID = 1L;

    /**
     * The minimum number of occupants who should be in a group of this type.
     */
    public static final IPropertySet.Prop<ICurve> PROP_MIN_NUMBER_OF_MEMBERS =
            new IPropertySet.Prop<ICurve>( "OccGroupObj.MIN_NUMBER_OF_MEMBERS",
                    new ConstantCurve( new UnitDouble( 1.0, Unit.ONE ) ) );

    /**
     * The preferred number of occupants who should be in a group of this type.
     */
    public static final IPropertySet.Prop<ICurve> PROP_PREF_NUMBER_OF_MEMBERS =
            new IPropertySet.Prop<ICurve>( "OccGroupObj.PREF_NUMBER_OF_MEMBERS",
                    new ConstantCurve( new UnitDouble( 2.0, Unit.ONE ) ) );
    /**
     * Indicates whether smaller groups (as few as 1 member) are acceptable, or if
     * the minimum group size must be maintained
     */
    public static final IPropertySet.Prop<Boolean> PROP_ALLOW_SMALLER_GROUPS =
            new IPropertySet.Prop<Boolean>( "OccGroupObj.ALLOW_SMALLER_GROUPS", true );

    /**
     * If true, use a method to calculate distributed positions for group members
     * that will avoid overlaps within the group, but will use more time (possibly
     * trying and rejecting many possible combinations until finding one that does
     * not contain overlaps.
     * If false, use a faster algorithm and check for overlaps afterward.
     */
    public static final IPropertySet.Prop<Boolean> PROP_USE_EXACT_DIST_CALCULATION =
            new IPropertySet.Prop<Boolean>( "OccGroupObj.USE_EXACT_DIST_CALCULATION", true );

    /**
     *  The height offset for an occupant in this kind of group for EGS visualizations.
     */
    public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT_MULTIPLIER =
            new IPropertySet.Prop<UnitDouble>( "OccGroupObj.HEIGHT_MULTIPLIER",
                    new UnitDouble( 10.0, Unit.ONE ) );

    /** List of profiles to create, and how many preferred/minimum number of profiles they should contain. */
    public static final IPropertySet.Prop<Map<OccProfile,GroupCreationDataObj>> PROP_PROFILE_DATA =
            new IPropertySet.Prop<Map<OccProfile,GroupCreationDataObj>>( "OccGroupObj.PROFILE_DATA",
                    new LinkedHashMap<OccProfile,GroupCreationDataObj>() );

    /** True if we should provide simulation data with specific profiles and their count data, false
     * if we should generate members with no predefined profiles and lazily generate them instead. */
    public static final IPropertySet.Prop<Boolean> PROP_SPECIFY_PROFILES =
            new IPropertySet.Prop<Boolean>( "OccGroupObj.SPECIFY_PROFILES", false );

    /** If non-null, indiciates the profile to use as the leader. */
    public static final IPropertySet.Prop<OccProfile> PROP_LEADER_PROFILE =
            new IPropertySet.Prop<OccProfile>( "OccGroupObj.LEADER_PROFILE", null );

    /** The set of property types that this object contains. */
    public static final Set<Object> PROP_TYPES = new HashSet<Object>(
            IPropertySet.getAllDeclaredPublicStaticProps( OccGroupTypeObj.class ) );
    static {
        // Inherited group properties and tags are added so the full set covers everything this
        // type can store.
        PROP_TYPES.addAll( IPropertySet.getAllDeclaredPublicStaticProps( OccGroupObj.class ) );
        PROP_TYPES.add( MerlinData.TAGS );
    }

    /** A generator used to create new group names that do not conflict with other group names. */
    private NameGenerator newGroupNameGenerator;

    /**
     * Creates a new occupant group type.
     */
    public OccGroupTypeObj()
    {
        initNewGroupNameGenerator();
        setRandomColor();
    }

    @Override
    public Set<Object> getPropTypes( int options )
    {
        // With option bit 1 set, the full set including inherited and tag properties is returned
        // instead of the superclass set.
        if ( MerlinUtil.test( options, 1 ) )
            return PROP_TYPES;
        else
            return super.getPropTypes( options );
    }

    /**
     * Creates a new name for a group within this occupant group type.
     * @return the name of the new group.
     */
    public String createNewGroupName()
    {
        // Created lazily because deserialized or cloned instances may have no generator yet.
        initNewGroupNameGenerator();
        String name = newGroupNameGenerator.generateName();
        // Registering the name keeps the next call from returning the same one.
        newGroupNameGenerator.registerName( name );
        return name;
    }

    private void initNewGroupNameGenerator()
    {
        if ( newGroupNameGenerator != null )
            return;
        newGroupNameGenerator = new NameGenerator( getName() + "_" );
    }

    @Override
    public OccGroupTypeObj clone()
    {
        OccGroupTypeObj clone = ( OccGroupTypeObj ) super.clone();
        // The copied generator would share registered names with the source; resetting gives the
        // clone its own generator based on its name.
        clone.newGroupNameGenerator = null;
        clone.initNewGroupNameGenerator();
        return clone;
    }
    
    /**
     * Reports whether groups of this type might allow creating any groups with more than 1 occupant.
     */
    public boolean mightCreateNonSingularGroups()
    {
        OccGroupTypeObj gt = this;
        if ( !gt.getProperty( PROP_SPECIFY_PROFILES ) ) {
            final UnitDouble one = new UnitDouble( 1.0, Unit.ONE );
            // A group may exceed one member if either the preferred or the minimum curve can reach
            // above 1; a null curve counts as not exceeding.
            BiPredicate<ICurve,ICurve> testCounts = ( pref, min ) -> 
                    ( pref != null && pref.getMax().gt( one, 0.0 ) )
                    || ( min != null && min.getMax().gt( one, 0.0 ) );
            return testCounts.test( gt.getProperty( PROP_PREF_NUMBER_OF_MEMBERS ), 
                    gt.getProperty( PROP_MIN_NUMBER_OF_MEMBERS ) );
        } else {
            Map<OccProfile,GroupCreationDataObj> profData = gt.getProperty( PROP_PROFILE_DATA );
            // With profiles specified, the maxima of all profiles are summed, so two profiles with
            // a maximum of 1 each still count as more than one occupant.
            return profData.values().stream()
                    .filter( data -> data.prefNumberOfMembers != null )
                    .mapToDouble( data -> data.prefNumberOfMembers.getMax().get( Unit.ONE ) )
                    .sum() > 1
                || profData.values().stream()
                    .filter( data -> data.minNumberOfMembers != null )
                    .mapToDouble( data -> data.minNumberOfMembers.getMax().get( Unit.ONE ) )
                    .sum() > 1;
        }
    }
    
    /**
     * Gets the GroupCreationDataObj for the simulation. If this group uses pre-defined data 
     * profiles, creates a new one using actual sampled values for each profile. If the group
     * generates members lazily, creates one from our properties of the same type.
     */
    public GroupCreationDataObj getGroupCreationData( Random rnd )
    {
        if ( getProperty( PROP_SPECIFY_PROFILES ) ) {
            // Create the count data required for the simulation based on the sampled number of members for each profile.
            int prefNumberOfMembers = 0;
            int minNumberOfMembers = 0;
            // Curves are discretized first so each sample rounds to a whole count within the
            // curve's own bounds.
            Map<OccProfile,GroupCreationDataObj> map = discretizeCurves( getProperty( PROP_PROFILE_DATA ) );
            Map<OccProfile,Integer> profPrefCounts = new LinkedIdentityHashMap<>();
            Map<OccProfile,Integer> profMinCounts = new LinkedIdentityHashMap<>();
            for ( final OccProfile prof : map.keySet() ) {
                GroupCreationDataObj data = map.get( prof );
                // Each profile's count is sampled once here, so the totals and the per-profile
                // maps built from these values always agree for this group.
                int prefNumOfMembers = ( int ) Math.round( data.prefNumberOfMembers.getValue( rnd ).get( Unit.ONE ) );
                prefNumberOfMembers += prefNumOfMembers;
                // The minimum is capped at the sampled preferred count; without smaller groups
                // allowed, the profile's minimum equals its preferred count.
                int minNumOfMembers = data.allowSmallerGroups ?
                        Math.min( ( int ) Math.round( data.minNumberOfMembers.getValue( rnd ).get( Unit.ONE ) ), prefNumOfMembers ) :
                        prefNumOfMembers;
                minNumberOfMembers += minNumOfMembers;
                profPrefCounts.put( prof, prefNumOfMembers );
                profMinCounts.put( prof, minNumOfMembers );
            }
            // Smaller groups are reported as allowed exactly when the summed minimum falls below
            // the summed preferred count; e.g. preferred 3 and minimum 2 gives true.
            GroupCreationDataObj data = 
                    new GroupCreationDataObj( new ConstantCurve( new UnitDouble( prefNumberOfMembers, Unit.ONE ) ), 
                            prefNumberOfMembers != minNumberOfMembers, new ConstantCurve( new UnitDouble( minNumberOfMembers, Unit.ONE ) ) );
            data.profilePrefCounts = profPrefCounts;
            data.profileMinCounts = profMinCounts;
            return data;
        } else {
            return new GroupCreationDataObj( getProperty( PROP_PREF_NUMBER_OF_MEMBERS ), getProperty( PROP_ALLOW_SMALLER_GROUPS ),
                    getProperty( PROP_MIN_NUMBER_OF_MEMBERS ) );
        }
    }
    
    /**
     * Given a map, returns a new map where all non-constant curves are replaced by discrete curves.
     */
    private Map<OccProfile,GroupCreationDataObj> discretizeCurves( Map<OccProfile,GroupCreationDataObj> map )
    {
        if ( map == null )
            return null;
        Map<OccProfile,GroupCreationDataObj> newMap = new LinkedHashMap<>();
        for ( OccProfile prof : map.keySet() ) {
            GroupCreationDataObj data = map.get( prof );
            ICurve prefNumberOfMembers = discretizeCurve( data.prefNumberOfMembers );
            ICurve minNumberOfMembers = discretizeCurve( data.minNumberOfMembers );
            GroupCreationDataObj newData = new GroupCreationDataObj( prefNumberOfMembers, data.allowSmallerGroups, minNumberOfMembers );
            newMap.put( prof, newData);
        }
        return newMap;
    }
    
    /**
     *  Converts a non-constant curve to a discretized version.
     */
    private static ICurve discretizeCurve( ICurve curve )
    {
        if ( curve == null )
            return null;
        // Constant curves are returned unchanged, since a single value needs no snapping.
        if ( curve instanceof ConstantCurve )
            return curve;
        Unit unit = curve.getAvg().getUnit();
        double min = curve.getMin().get( unit );
        double max = curve.getMax().get( unit );
        // Snaps the bounds outward to half-integers so rounding a sample gives whole counts in
        // range; min 2.0 becomes 1.5, min 2.3 becomes 2.5, max 4.7 becomes 4.5.
        min = min == Math.floor( min ) ? min - 0.5 : Math.floor( min ) + 0.5;
        max = Math.floor( max ) + 0.5;
        UnitDouble minUD = new UnitDouble( min, unit );
        UnitDouble maxUD = new UnitDouble( max, unit );
        if ( curve instanceof UniformCurve )
            return new UniformCurve( minUD, maxUD );
        else if ( curve instanceof StdNormCurve )
            return new StdNormCurve( minUD, maxUD, curve.getAvg(), ( ( StdNormCurve )curve ).getStdDev() );
        else if ( curve instanceof LogNormCurve )
            return new LogNormCurve( minUD, maxUD, curve.getAvg(), ( ( LogNormCurve )curve ).getStdDev() );
        // Only constant, uniform, normal and log-normal curves are expected here; any other type
        // fails the assertion when assertions are on and yields null otherwise.
        assert false;
        return null;
    }
    
    /**
     * Holds the distributions of the preferred and minimum number of members that
     * should be in a group, optionally with per-profile counts.
     */
    public static class GroupCreationDataObj implements Serializable, ISurrogate, IDirectDependent<MerlinData>
    {
        static final long serialVersionUID = 1L;
        /** The preferred # of occupants who should be in the group. */
        public final ICurve prefNumberOfMembers;
        /** Indicates whether smaller groups (as few as 1 member) are acceptable, or if
         * the minimum group size must be maintained.
         */
        public final boolean allowSmallerGroups;
        /** The worst number of occupants we can possibly allow to be in the group. */
        public final ICurve minNumberOfMembers;
        /** The number of members each profile would prefer (used when {@link #prefNumberOfMembers}
         * is a specific number). */
        public Map<OccProfile,Integer> profilePrefCounts;
        /** The minimum number of members each profile would prefer (used when {@link #minNumberOfMembers}
         * is a specific number). */
        public Map<OccProfile,Integer> profileMinCounts;
        
        public GroupCreationDataObj( ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers )
        {
            this.prefNumberOfMembers = prefNumberOfMembers;
            this.allowSmallerGroups = allowSmallerGroups;
            this.minNumberOfMembers = minNumberOfMembers;
        }
        public GroupCreationDataObj( OccGroupTypeObj dataObj )
        {
            this.prefNumberOfMembers = dataObj.getProperty( PROP_PREF_NUMBER_OF_MEMBERS );
            this.allowSmallerGroups = dataObj.getProperty( PROP_ALLOW_SMALLER_GROUPS );
            this.minNumberOfMembers = dataObj.getProperty( PROP_MIN_NUMBER_OF_MEMBERS );
            this.profilePrefCounts = null;
        }
        public GroupCreationDataObj( OccProfile prof )
        {
            this.prefNumberOfMembers = new ConstantCurve( new UnitDouble( 0, Unit.ONE ) );
            this.allowSmallerGroups = false;
            this.minNumberOfMembers = new ConstantCurve( new UnitDouble( 0, Unit.ONE ) );
            this.profilePrefCounts = null;
        }
        
        public void takeDepSnapshot( DepList deps )
        {
            if ( this.profilePrefCounts != null )
                deps.add( DLink.WEAK, profilePrefCounts.keySet() );
            if ( this.profileMinCounts != null )
                deps.add( DLink.WEAK, profileMinCounts.keySet() );
        }
        @Override
        @SuppressWarnings( "unchecked" )
        public void replaceDependency( MerlinData md, Object old, Object replacement )
        {
            assert old != null;
            if ( old instanceof OccProfile ) {
                // The maps are only non-null when counts were filled in from sampled profiles;
                // this method assumes both maps exist.
                if ( profilePrefCounts.get( old ) != null ) {
                    // The count moves to the replacement key before the old key is removed, so the
                    // entry keeps its value.
                    profilePrefCounts.put( ( OccProfile )replacement, profilePrefCounts.get( old ) );
                    profilePrefCounts.remove( old );
                }
                if ( profileMinCounts.get( old ) != null ) {
                    profileMinCounts.put( ( OccProfile )replacement, profileMinCounts.get( old ) );
                    profileMinCounts.remove( old );
                }
            }
        }
        public boolean surrogateEquals( Object comparable )
        {
            if ( comparable == this )
                return true;
            if ( comparable == null || !comparable.getClass().equals( getClass() ) )
                return false;
            GroupCreationDataObj creationDataObj = ( GroupCreationDataObj ) comparable;
            return Objects.equals( this.prefNumberOfMembers, creationDataObj.prefNumberOfMembers )
                    && Objects.equals( this.minNumberOfMembers, creationDataObj.minNumberOfMembers )
                    && this.allowSmallerGroups == creationDataObj.allowSmallerGroups
                    && theUtil.surrogateMapsEqual( this.profilePrefCounts, 
                            creationDataObj.profilePrefCounts, false )
                    && theUtil.surrogateMapsEqual( this.profileMinCounts, 
                            creationDataObj.profileMinCounts, false );
        }
    }

    /**
     * A composite to hold occupant group types.
     */
    public static class OccGroupTypeComp extends Composite<OccGroupTypeObj>
    {
        static final long serialVersionUID = 4200385297076337319L;

        /**
         * Represents the state of occupants who should not be grouped
         */
        @SkipDep
        public OccGroupTypeObj NO_GROUP_TYPE;

        /**
         * Creates an occupant group type composite
         */
        public OccGroupTypeComp() { this( Intl.intl( "Movement Group Templates" ) ); }

        /**
         * Creates an occupant group type composite
         * @param name - the name
         */
        public OccGroupTypeComp( String name )
        {
            super( name );
            initNoGroupType();
        }

        /**
         * Initializes the internal state for the ungrouped instance
         */
        public void initNoGroupType()
        {
            NO_GROUP_TYPE = new OccGroupTypeObj();
            // A preferred size of 1 keeps occupants of this type from being placed in groups with
            // others.
            NO_GROUP_TYPE.setName( Intl.intl( "Ungrouped" ) );
            // Prevent grouping by using a preferred group size of 1
            NO_GROUP_TYPE.setProperty(
                    OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS,
                    new ConstantCurve( new UnitDouble( 1.0, Unit.ONE ) ) );
        }

        @Override
        public Composite<?> newGroup( String name ) { return new OccGroupTypeComp( name ); }

        @Override
        public Object getProperty( Object property )
        {
            // The name property answers with the composite's own name rather than a stored
            // property.
            if ( property == OccGroupObj.PROP_NAME ) return getName();
            return super.getProperty( property );
        }

        @Override
        public String getNewGroupName()
        {
            return Intl.intl( "Movement Group Template Group" );
        }

        @Override
        public void loadFrom( Composite<OccGroupTypeObj> obj )
        {
            assert obj instanceof OccGroupTypeComp;
            loadFrom( ( OccGroupTypeComp ) obj );
        }

        @SuppressWarnings( "unchecked" )
        public void loadFrom( OccGroupTypeComp root )
        {
            // Updates stay paused until the ungrouped type is in place, so listeners never see the
            // composite without one.
            pauseUpdates();
            super.loadFrom( root );
            // The ungrouped type is shared with the source composite rather than rebuilt, and
            // recreated only if the source had none.
            NO_GROUP_TYPE = root.NO_GROUP_TYPE;
            if ( NO_GROUP_TYPE == null ) initNoGroupType();
            resumeUpdates();
        }
    }

    @Override
    public void setName( String name )
    {
        initNewGroupNameGenerator();
        // The base name is updated before the superclass is told, so names created afterward use
        // the new prefix.
        newGroupNameGenerator.setBaseName( name + "_" );
        super.setName( name );
    }
    
    /**
     * @return the union of all profiles that might be in this group type.
     */
    public Set<OccProfile> getAllProfiles()
    {
        if ( !getProperty( PROP_SPECIFY_PROFILES ) )
            return Collections.emptySet();
        Set<OccProfile> allProfiles = new LinkedHashSet<>();
        Map<OccProfile,GroupCreationDataObj> profileData = getProperty( PROP_PROFILE_DATA );
        for ( Map.Entry<OccProfile,GroupCreationDataObj> entry : profileData.entrySet() ) {
            // Only profiles whose preferred count can reach above zero are counted as possible
            // members.
            double maxCount = entry.getValue().prefNumberOfMembers.getMax().get( Unit.ONE );
            if ( theUtil.gt0( maxCount, 0 ) )
                allProfiles.add( entry.getKey() );
        }
        return allProfiles;
    }
    
    @Override
    public void takeDepSnapshot( DepList deps )
    {
        deps.add( DLink.WEAK, ( Object ) getProperty( PROP_LEADER_PROFILE ) );
        deps.add( DLink.WEAK, getProperty( PROP_PROFILE_DATA ).keySet() );
        deps.add( DLink.WEAK, getProperty( MerlinData.TAGS ) );
    }
    @Override
    @SuppressWarnings( "unchecked" )
    public void replaceDependency( MerlinData md, Object old, Object replacement )
    {
        assert old != null;
        Map<OccProfile,GroupCreationDataObj> profileData = getProperty( PROP_PROFILE_DATA );
        if ( old instanceof OccProfile ) {
            // The leader is matched by surrogate equality, so an equivalent profile is replaced as
            // well as the same instance.
            if ( ( ( OccProfile )old ).surrogateEquals( getProperty( PROP_LEADER_PROFILE ) ) )
                setProperty( PROP_LEADER_PROFILE, replacement );
            // The entry moves under the replacement profile so its counts and its position as last
            // entry follow the new key.
            if ( profileData.get( old ) != null ) {
                profileData.put( ( OccProfile )replacement, profileData.get( old ) );
                profileData.remove( old );
            }
        }
        // Setting the map back, even unchanged, routes the update through the property system.
        setProperty( PROP_PROFILE_DATA, profileData );
        TagsUtil.replaceDependency( this, old, replacement );
    }
    
    @Override
    public boolean surrogateEquals( Object comparable )
    {
        if ( comparable == this )
            return true;
        if ( comparable == null || !comparable.getClass().equals( getClass() ) )
            return false;
        OccGroupTypeObj occGroupTypeObj = ( OccGroupTypeObj ) comparable;
        return Objects.equals( this.getName(), occGroupTypeObj.getName() )
                && theUtil.equal( this.getProperty( PROP_LEADER_PROFILE ), 
                        occGroupTypeObj.getProperty( PROP_LEADER_PROFILE ) )
                && theUtil.surrogateMapsEqual( this.getProperty( PROP_PROFILE_DATA ), 
                        occGroupTypeObj.getProperty( PROP_PROFILE_DATA ), false )
                && Objects.equals( this.getProperty( PROP_MIN_NUMBER_OF_MEMBERS ),
                        occGroupTypeObj.getProperty( PROP_MIN_NUMBER_OF_MEMBERS ) )
                && Objects.equals( this.getProperty( PROP_PREF_NUMBER_OF_MEMBERS ),
                        occGroupTypeObj.getProperty( PROP_PREF_NUMBER_OF_MEMBERS ) )
                && Objects.equals( this.getProperty( PROP_HEIGHT_MULTIPLIER ),
                        occGroupTypeObj.getProperty( PROP_HEIGHT_MULTIPLIER ) )
                && Objects.equals( this.getProperty( PROP_ALLOW_SMALLER_GROUPS ),
                        occGroupTypeObj.getProperty( PROP_ALLOW_SMALLER_GROUPS ) )
                && Objects.equals( this.getProperty( PROP_USE_EXACT_DIST_CALCULATION ),
                        occGroupTypeObj.getProperty( PROP_USE_EXACT_DIST_CALCULATION ) )
                && Objects.equals( this.getProperty( PROP_SPECIFY_PROFILES ), 
                        occGroupTypeObj.getProperty( PROP_SPECIFY_PROFILES ) )
                && theUtil.surrogateSetsEqual( this.getProperty( MerlinData.TAGS ), 
                        occGroupTypeObj.getProperty( MerlinData.TAGS ) );
    }
}
