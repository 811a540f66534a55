/*
 * Groups attractor templates, mirroring AttractorComp with the template test reversed. Its filter
 * admits only template Attractors and nested AttractorTemplateComp groups, and newGroup nests
 * another of the same class. NAME comes from getName, and renaming depends on the group's
 * position.
 */
package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

/** A group of attractor templates. */
public class AttractorTemplateComp extends Composite<Attractor>
{
    static final long serialVersionUID = 1L;

    /** Accepts only Attractor templates and nested template groups. */
    private static final Predicate<ICompElement> s_filter = elem -> {
        if(elem instanceof Attractor)
            return ((Attractor)elem).isTemplate();

        if(elem instanceof AttractorTemplateComp)
            return true;

        // Any other element, including a placed-trigger AttractorComp, is rejected.
        return false;
    };

    public AttractorTemplateComp()
    {
        this(Intl.intl("Trigger Templates"));
    }
    public AttractorTemplateComp(String name)
    {
        super(name);
    }

    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name)
    {
        // Returning this class keeps nested groups under the same template-only filter.
        return new AttractorTemplateComp(name);
    }

    @Override
    public Object getProperty(Object property)
    {
        if(property == NamedMerlinObj.NAME)
            return getName();
        return super.getProperty(property);
    }

    @Override
    public String getNewGroupName()
    {
        return Intl.intl("Trigger Template Group");
    }

    @Override
    public boolean isSetNameSupported()
    {
        // Renaming is refused only for a group directly under the domain's attractorsRoot; a group
        // with no domain can always be renamed.
        return (getDomain() == null) ||
        getParent() != ((MerlinData)getDomain()).attractorsRoot;
    }
}
