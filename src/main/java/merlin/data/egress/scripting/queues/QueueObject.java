package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/** Represents a Queue Object dependent upon the <code>MerlinData</code> context in which it exists. */
public class QueueObject
extends GeomComposite<IQueueElement>
implements IGotoQueueDestination, IDirectDependent<MerlinData>
{
    static final long serialVersionUID = 1L;

    /** Tags referenced in this object. */
    private Set<Tag> d_tags;

    /** The color of this object */
    private Color d_color = theUtil.newRandomLightColor();

    /** The transparency of this object */
    private float d_transparency = 0f;

    /** If set, only restricted profiles may negotiate this object. */
    @SkipDep
    private Collection<OccProfile> d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>();

    /** Restricted Profiles property. */
    public static final IPropertySet.Prop<Set<OccProfile>> RESTRICTED_PROFILES =
    new IPropertySet.Prop<Set<OccProfile>>("QueuePath.RESTRICTED_PROFILES",Collections.<OccProfile>emptySet()); //$NON-NLS-1$

    /** The property types supported by this IPropertySet. */
    public static final Set<Object> PROP_TYPES = new LinkedHashSet<Object>();
    static
    {
        PROP_TYPES.add(NAME);
        PROP_TYPES.add(MerlinData.COLOR);
        PROP_TYPES.add(MerlinData.OPACITY);
        PROP_TYPES.add(MerlinData.VISIBILITY);
        PROP_TYPES.add(RESTRICTED_PROFILES);
        PROP_TYPES.add(MerlinData.TAGS);
    }

    public QueueObject(String name)
    {
        super(name);

        // Starts with the shared immutable empty set; setTags replaces the set rather than
        // changing it in place.
        d_tags = Collections.emptySet();
    }

    /** Custom deserialization logic to ensure loaded collection instances are not null. */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        // Read the object.
        in.defaultReadObject();

        // Ensure that read collection instances are not null.
        if(d_restrictedProfiles == null)
            d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>();
        else if(!(d_restrictedProfiles instanceof Set))
            d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>(d_restrictedProfiles);

        // Fills in tags that are absent from a serialized stream, so getTags never returns null
        // after loading.
        if(d_tags == null)
            d_tags = Collections.emptySet();
    }

    @Override
    public boolean surrogateEquals(Object obj)
    {
        if(obj == this) return true;
        if(obj == null || !obj.getClass().equals(getClass())) return false;

        QueueObject qo = (QueueObject)obj;

        // Structural comparison: members, tags and profiles are compared with surrogate set
        // equality rather than identity.
        if(!Objects.equals(getName(), qo.getName()) ||
           !Objects.equals(d_color, qo.d_color) ||
           d_transparency != qo.d_transparency ||
           !theUtil.surrogateSetsEqual(d_restrictedProfiles, qo.d_restrictedProfiles) ||
           !theUtil.surrogateSetsEqual(getMembers(), qo.getMembers()) ||
           !theUtil.surrogateSetsEqual(getTags(), qo.getTags()))
            return false;

        return true;
    }

    @Override
    public void setName(String name)
    {
        super.setName(name);
        changedEvt();
    }

    /** Sets the color of this QueueObject and fires a changedEvt. */
    public void setColor(Color c)
    {
        if(Objects.equals(d_color, c))
            return;

        d_color = c;
        // Members are notified first because their own display uses this queue's color.
        for(IQueueElement elem : getMembers(IQueueElement.class))
            elem.changedEvt(MerlinData.COLOR);

        changedEvt(MerlinData.COLOR);
    }
    /** Retrieves the color of this QueueObject. */
    public Color getColor()
    {
        return d_color;
    }

    /**
     * Sets the opacity of this QueueObject: complete opacity is 1.0, and complete
     * transparency is 0.0.
     */
    public void setOpacity(float opacity)
    {
        // Stored as transparency, so the default of 0 means fully opaque; for example opacity 0.25
        // is stored as 0.75.
        float trans = 1.0f - opacity;

        // Zero tolerance: any difference, however small, updates the value and fires events.
        if(theUtil.eq(trans, d_transparency, 0.0))
            return;
        d_transparency = trans;

        for(IQueueElement elem : getMembers(IQueueElement.class))
            elem.changedEvt(MerlinData.OPACITY);

        changedEvt(MerlinData.OPACITY);
    }
    /**
     * Retrieves the opacity of this QueueObject: complete opacity is 1.0, and complete
     * transparency is 0.0.
     */
    public float getOpacity()
    {
        return 1f - d_transparency;
    }
    /** Retrieves the Color used to represent this QueueObject in the domain. */
    public Color getDisplayColor()
    {
        return MerlinDispProps.applyAlpha(getColor(), getOpacity());
    }

    /** Specifies restricted profiles that may use this <code>QueueObject</code>. */
    public void setRestrictedProfiles(Set<OccProfile> profs)
    {
        // Stores the caller's set as it is, with no copy and no change event.
        d_restrictedProfiles = profs;
    }
    /** Retrieves restricted profiles that may use this <code>QueueObject</code>. */
    @SuppressWarnings("unchecked")
    public Set<OccProfile> getRestrictedProfiles()
    {
        // The cast holds because readObject turns any non-Set collection into a set.
        return (Set<OccProfile>)d_restrictedProfiles;
    }
    /** Retrieves a list of the names of the profiles which may use this QueueObject. */
    public List<String> getRestrictedProfiles_Strings()
    {
        List<String> profs = new ArrayList<String>();
        for(OccProfile prof : d_restrictedProfiles)
            profs.add(prof.getName());
        return profs;
    }

    /** The tags that reference this QueueObject. */
    public Set<Tag> getTags()
    {
        return d_tags;
    }
    /** Sets the tags that reference this QueueObject. */
    public void setTags(Set<Tag> tags)
    {
        d_tags = tags;
        changedEvt();
    }

    // METHOD: IPropertySet
    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES;
    }
    public <T> void setProperty(IPropertySet.Prop<T> prop, T value)
    {
        setProperty((Object)prop,value);
    }
    @Override
    public <T> void setProperty(Object property, T value)
    {
        // Dispatches by identity on the property keys listed in PROP_TYPES; an unknown key falls
        // through to the assert.
        if(property == NAME)
            setName((String)value);
        else if(property == MerlinData.COLOR)
            setColor((Color)value);
        else if(property == MerlinData.OPACITY)
            setOpacity(((IOpacity)value).getValue());
        else if(property == MerlinData.VISIBILITY)
            setVisible(((Boolean)value).booleanValue());
        else if(property == RESTRICTED_PROFILES)
            setRestrictedProfiles((Set<OccProfile>)value);
        else if(property == MerlinData.TAGS)
            setTags((Set<Tag>)value);
        else assert(false): "Unsupported Operation: <EgressAgent>.setProperty(" + property + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    @Override
    public Object getProperty(Object property)
    {
        if(property == NAME)
            return getName();
        else if(property == MerlinData.COLOR)
            return getColor();
        else if(property == MerlinData.OPACITY)
            return new Opacity(getOpacity());
        else if(property == MerlinData.VISIBILITY)
            return Boolean.valueOf(isVisible());
        else if(property == RESTRICTED_PROFILES)
            return getRestrictedProfiles();
        else if(property == MerlinData.TAGS)
            return getTags();
        return NOT_SUPPORTED;
    }
    @Override
    public void restoreFrom(Object obj)
    {
        if(!(obj instanceof QueueObject))
            return;

        QueueObject qo = (QueueObject)obj;

        // Batches the setter events from the restore into a single update; pause and resume must
        // stay paired.
        pauseUpdates();
        super.restoreFrom(obj);
        setVisible(qo.isVisible());
        setOpacity(qo.getOpacity());
        setColor(qo.getColor());
        setRestrictedProfiles(qo.getRestrictedProfiles());
        setTags(qo.getTags());
        resumeUpdates();
    }

    @Override
    public void add(ICompElement obj)
    {
        // Anything that is not a QueuePath or QueueService is dropped without notice.
        if(!getFilter().test(obj))
            return;

        super.add(obj);
    }

    @Override
    public void addAll(Collection<? extends ICompElement> objs)
    {
        // Bulk add filters by IQueueElement rather than by getFilter().
        super.addAll(theUtil.filter(objs, IQueueElement.class));
    }

    private static final Predicate<ICompElement> s_filter =
    new TypeFilter(QueuePath.class,QueueService.class);
    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    @Override
    public boolean canAddGroup()
    {
        return false;
    }
    @Override
    public Composite<?> newGroup(String name)
    {
        return null;
    }

    @Override
    public void replaceDependency(MerlinData md, Object old, Object replacement)
    {
        assert(old != null);

        // Edits a copy so the new set goes through setProperty.
        Set<OccProfile> newProfiles = new LinkedIdentityHashSet<OccProfile>(getRestrictedProfiles());
        newProfiles.remove(old);
        // A non-profile replacement, or null, simply removes the old profile.
        if(replacement != null && replacement instanceof OccProfile)
            newProfiles.add((OccProfile)replacement);

        setProperty(RESTRICTED_PROFILES, newProfiles);

        // Update tags.
        TagsUtil.replaceDependency(this, old, replacement);
    }

    public void takeDepSnapshot(DepList deps)
    {
        // Weak links: profiles or tags that are deleted get replaced through replaceDependency.
        deps.add(DLink.WEAK, getRestrictedProfiles());
        deps.add(DLink.WEAK, getTags());
    }

    public void validate(
    MerlinData md,
    SimError.Level errLevel,
    Consumer<SimError> errors)
    {
        // Service: Report a queue with no services.
        if(flatten(QueueService.class).isEmpty())
        {
            errors.accept(new SimError(
            errLevel,
            Intl.intl("A Queue must contain at least one Service."), //$NON-NLS-1$
            Intl.intl("Delete or add a Service."), //$NON-NLS-1$
            this));
        }

        // Path: Report a queue with no paths.
        if(flatten(QueuePath.class).isEmpty())
        {
            errors.accept(new SimError(
            errLevel,
            Intl.intl("A Queue must contain at least one Path."), //$NON-NLS-1$
                Intl.intl("Delete or add a Path."), //$NON-NLS-1$
                this));
            // Without paths the profile check means nothing, so validation stops here; a missing
            // Service is still reported above.
            return;
        }

        // Profiles: Compare the Queue's restricted profiles with those accepted by its paths.
        {
            final Set<OccProfile> qProfs = getRestrictedProfiles();
            final Set<OccProfile> allPathRestrictedProfs = new LinkedIdentityHashSet<OccProfile>();

            // Initially allow all profiles defined in the scene.
            for(OccProfile prof : md.profiles.flatten(OccProfile.class))
                allPathRestrictedProfs.add(prof);

            // Prune profiles not supported by some path.
            for(QueuePath path : flatten(QueuePath.class))
            {
                final Set<OccProfile> pathProfs = path.getRestrictedProfiles();
                // A path with an empty restriction set accepts every profile, so it prunes
                // nothing.
                if(pathProfs.isEmpty())
                {
                    continue;
                }

                // Keeps only the profiles that every path lists (an intersection).
                allPathRestrictedProfs.removeIf(qProf -> {
                    if(!pathProfs.contains(qProf))
                        return true;

                    return false;
                });
            }

            // Report if a profile of the Queue is not accepted by every path.
            for(OccProfile prof : qProfs)
            {
                // Only the first mismatch is reported.
                if(!allPathRestrictedProfs.contains(prof))
                {
                    errors.accept(new SimError(
                    errLevel,
                        Intl.intl("A Queue allows a profile that its Path(s) cannot accept."), //$NON-NLS-1$
                        Intl.intl("Change the Accepted Profiles in the Queue or Path"), //$NON-NLS-1$
                        this));
                    break;
                }
            }
        }
    }
}
