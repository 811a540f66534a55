/*
 * Groups placed triggers. Its filter admits non-template Attractor elements and nested groups of
 * this same class, and newGroup creates such a nested group. The NAME property is answered from
 * getName, and whether the group can be renamed depends on where it sits in the domain.
 */
package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

public class AttractorComp extends GeomComposite<Attractor>
{
    static final long serialVersionUID = 1L;

    /** Accepts non-template Attractors and nested AttractorComps. */
    private static final Predicate<ICompElement> s_filter = elem -> {
        // Template attractors fail this test but pass AttractorTemplateComp's filter, so each
        // Attractor is accepted by exactly one of the two.
        if(elem instanceof Attractor)
            return !((Attractor)elem).isTemplate();

        if(elem instanceof AttractorComp)
            return true;

        return false;
    };

    public AttractorComp()
    {
        this(Intl.intl("Placed Triggers"));
    }
    public AttractorComp(String name)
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
        return new AttractorComp(name);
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
        return Intl.intl("Trigger Group");
    }

    @Override
    public boolean isSetNameSupported()
    {
        // True when the group has no domain; otherwise false only for a group whose parent is the
        // domain's attractorsRoot. The cast requires the domain to be a MerlinData.
        return (getDomain() == null) ||
        getParent() != ((MerlinData)getDomain()).attractorsRoot;
    }
}
