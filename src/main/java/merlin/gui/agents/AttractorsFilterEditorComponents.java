/*
 * Supplies filter editor components for picking attractor objects, handing the shared generic
 * filter editor a chooser built over the data's attractors root.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.filter.ObjsFilterEditorComponents;

public class AttractorsFilterEditorComponents
    extends ObjsFilterEditorComponents<Attractor>
{
    public AttractorsFilterEditorComponents(MerlinData md, boolean includeLabel) {
        // The row label appears only when includeLabel is true, while the chooser keeps its title
        // either way.
        super(includeLabel ? intl("Triggers") : null, Attractor.class,
              ObjsFilterEditorComponents.newChooser(
                  md, intl("Triggers"), Attractor.class,
                  md.attractorsRoot));
    }
}
