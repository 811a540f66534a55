/*
 * Top-level composite that starts with two children, the placed-trigger group and the
 * trigger-template group. It exposes a filter built from those same two instances and offers no
 * way to create subgroups.
 */
package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;

/** The root composite for all top-level Attractor components. */
public class AttractorRootComp extends Composite<ICompElement>
{
    static final long serialVersionUID = 1L;

    @SkipDep
    private final Predicate<ICompElement> d_filter;

    public AttractorRootComp(AttractorComp placedAttracts, AttractorTemplateComp triggerTemplates)
    {
        super(Intl.intl("Triggers"));
        // Assigned before the add calls below, so getFilter already returns this filter while the
        // children are added.
        d_filter = Filters.accept(placedAttracts, triggerTemplates);

        add(placedAttracts);
        add(triggerTemplates);
    }

    @Override
    public Predicate<ICompElement> getFilter()
    {
        return d_filter;
    }
    @Override
    public Composite<?> newGroup(String name)
    {
        // No group type exists at the root, so callers receive null.
        return null;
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
}
