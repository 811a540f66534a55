/*
 * Builds the panel for an action that destroys a chosen set of triggers, stacking a behavior
 * section, a trigger-chooser section and a create section, with separators between them.
 * activate() first checks whether the chooser has anything to offer. If not, it shows an error and
 * cancels. Otherwise it opens the chooser's editor and creates or cancels depending on the answer.
 * The chooser field is shared with the inner AttractorPanel, which assigns it and keeps it in step
 * with the builder's attractor set in both directions.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

public class NewDestroyAttractorPnl extends ANewBehaviorActionPnl<DestroyAttractorActionBuilder>
{
    private static final long serialVersionUID = 1L;

    public NewDestroyAttractorPnl(MerlinData md)
    {
        super(DestroyAttractor.PROP_ATTRACTORS);
        this.addSection(new BehaviorPnl<DestroyAttractorActionBuilder>());
        addSeparator();
        addSection(new AttractorPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<DestroyAttractorActionBuilder>());
    }

    @Override
    public void activate()
    {
        // Both lists must be empty before refusing; if only the selected list is checked, a model
        // whose templates are all already selected would be wrongly rejected.
        if (d_attractorChooser.getObjs().isEmpty()
            && d_attractorChooser.getUnselectedObjs().isEmpty())
        {
            JOptionPane.showMessageDialog(guiUtil.getWindow(this),
                Intl.intl("No trigger templates exist in the model." + ("\nAdd a trigger template to destroy.")),
                Intl.intl("Cannot create Destroy Trigger action"),
                JOptionPane.ERROR_MESSAGE);
            // Cancelling here ends the activation without creating an action, since there is
            // nothing the user could pick.
            cancel();
            return;
        }

        // A true result from edit() creates the action with the chosen set; any other result
        // cancels it.
        if (d_attractorChooser.edit())
        {
            create();
        }
        else
        {
            cancel();
        }
    }

    /**
     * Assigned only in AttractorPanel's constructor, which the outer constructor runs, so
     * activate() can use it afterwards.
     */
    private SetChooser<Attractor> d_attractorChooser;

    private class AttractorPanel extends APropEditPanel<DestroyAttractorActionBuilder>
    {
        private static final long serialVersionUID = 1L;

        public AttractorPanel(MerlinData md)
        {
            super(DestroyAttractor.PROP_ATTRACTORS);

            guiLabel attractorsLbl = guiUtil.lbl(Intl.intl("Triggers:"), "<html>" +
                Intl.intl("The set of triggers to destroy.<br>Only triggers previously created by this occupant will be destroyed."));
            // The chooser offers entries of md.attractorTemplates, filtered by
            // Attractor::isTemplate.
            d_attractorChooser = new SetChooser<>(md, Intl.intl("Triggers"), "", 8, md.attractorTemplates, Attractor.class, Attractor::isTemplate);
            // Every change to the chosen set is pushed into the builder at once, so the builder
            // matches the chooser before create() runs.
            d_attractorChooser.addValueListener(e -> getUpdateToCommand().updateProp(d_attractorChooser, true));
            d_attractorChooser.setButtonLabel(1, CREATE);
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(attractorsLbl, d_attractorChooser);
        }

        @Override
        protected void updateFromProps(DestroyAttractorActionBuilder props)
        {
            d_attractorChooser.setObjs(props.getAttractors());
        }

        @Override
        protected void updateToProps(DestroyAttractorActionBuilder props)
        {
            // Writes back exactly the chooser's current selection, the counterpart of
            // updateFromProps.
            props.setAttractors(d_attractorChooser.getObjs());
        }
    }
}
