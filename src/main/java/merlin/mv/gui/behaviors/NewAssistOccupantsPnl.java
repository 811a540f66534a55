/*
 * Builds the editor for an assisted-evacuation action, with a team chooser between the behavior
 * and creation sections. TeamPanel fills a combo with the model's AssistedEvacTeam objects and
 * keeps it tied to the builder's TEAM property. Stored values load through updateFromProps and are
 * written back through updateToProps. Each new selection is also pushed at once through the
 * update-to command, so the builder does not wait for a later update pass.
 */
package merlin.mv.gui.behaviors;

import static merlin.Intl.intl;

import java.awt.event.ItemEvent;

import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

public class NewAssistOccupantsPnl extends ANewBehaviorActionPnl<AssistedEvacActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewAssistOccupantsPnl() {
        super();

        MerlinData md = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TeamPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }


    private static class TeamPanel extends APropEditPanel<AssistedEvacActionBuilder> {
        private static final long serialVersionUID = 1L;
        private final guiComboBox<AssistedEvacTeam> d_chooser;

        public TeamPanel(MerlinData md) {
            // Registers both TYPE and TEAM for this section, although the update methods below
            // read and write only TEAM.
            super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAM);

            d_chooser = new MerlinComboBox<>(md, AssistedEvacTeam.class);
            // Only SELECTED events push the change, because a Swing combo also fires DESELECTED
            // for the previous item and handling both would update twice per change.
            d_chooser.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    getUpdateToCommand().updateProp(d_chooser, true);
            });

            GridBagHelper gb = new GridBagHelper(this);

            guiLabel lbl = new guiLabel(intl("Team:"));
            lbl.setToolTipText(intl("The team on which the occupant will assist."));
            gb.addRow(lbl, d_chooser);
        }

        @Override
        protected void updateFromProps(AssistedEvacActionBuilder props) {
            d_chooser.setSelectedItem(props.get(AssistedEvacActionBuilder.TEAM));
        }

        @Override
        protected void updateToProps(AssistedEvacActionBuilder props) {
            props.set(AssistedEvacActionBuilder.TEAM, d_chooser.getSelectedItem());
        }
    }
}
