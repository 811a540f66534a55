/*
 * Builds the panel for a wait-for-assistance action. Between the behavior and action-creation
 * sections sits a section for choosing assisting teams. That section syncs the builder's TEAMS
 * property with an AETeamsChooser. activate finds the teams section and opens its chooser's
 * editor: accepting creates the action, and declining cancels.
 */
package merlin.mv.gui.behaviors;

import java.util.Optional;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

public class NewWaitForAssistancePnl extends ANewBehaviorActionPnl<AssistedEvacActionBuilder>
{

    private static final long serialVersionUID = 1L;

    public NewWaitForAssistancePnl()
    {
        super();

        final MerlinData md = MerlinApp.getApp().getData();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TeamsPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate()
    {
        // The teams section is looked up among the panel's components by class, since the
        // constructor does not keep a reference to it.
        final Optional<TeamsPanel> teams = getComponent(TeamsPanel.class);
        assert teams.isPresent();

        // With assertions disabled and no teams section found, activate returns without creating
        // or cancelling.
        if (teams.isPresent()) {
            // The private chooser field is reachable here because TeamsPanel is nested in this
            // class.
            if (teams.get().d_chooser.edit()) {
                create();
            }
            else {
                cancel();
            }
        }
    }

    private static class TeamsPanel extends APropEditPanel<AssistedEvacActionBuilder>
    {

        private static final long serialVersionUID = 1L;

        private final AETeamsChooser d_chooser;

        public TeamsPanel(final MerlinData md)
        {
            // The section is bound to both the TYPE and TEAMS keys of the builder.
            super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAMS);

            d_chooser = new AETeamsChooser(md);
            // Each chooser value change is forwarded through the update command, ending in
            // updateToProps writing TEAMS.
            d_chooser.addValueListener(e -> { getUpdateToCommand().updateProp(d_chooser, true); });
            d_chooser.setButtonLabel(1, CREATE);

            GridBagHelper gb = new GridBagHelper(this);
            guiLabel lbl = new guiLabel(Intl.intl("Assisting Teams:"));
            lbl.setToolTipText(Intl.intl("The teams that will assist the occupant."));
            gb.addRow(lbl, d_chooser);
        }

        @Override
        protected void updateFromProps(final AssistedEvacActionBuilder props)
        {
            // Loads the builder's TEAMS value into the chooser.
            d_chooser.setTeams(props.get(AssistedEvacActionBuilder.TEAMS));
        }

        @Override
        protected void updateToProps(final AssistedEvacActionBuilder props)
        {
            // Writes the chooser's teams back under the same TEAMS key that updateFromProps reads.
            props.set(AssistedEvacActionBuilder.TEAMS, d_chooser.getTeams());
        }
    }
}
