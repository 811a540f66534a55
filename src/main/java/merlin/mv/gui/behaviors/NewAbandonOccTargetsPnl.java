/*
 * Builds the editor for a new action that abandons occupant targets as three stacked sections:
 * behavior, target choice and creation, with separators between them. The middle section binds a
 * single combo box to the WHICH property of the shared builder. updateFromProps copies the stored
 * choice into the combo, and updateToProps writes the current selection back.
 */
package merlin.mv.gui.behaviors;

import static merlin.Intl.intl;

import merlin.MerlinApp;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.gui.APropEditPanel;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

public class NewAbandonOccTargetsPnl extends APropEditPanel<AbandonOccTargetActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewAbandonOccTargetsPnl() {
        super();

        MerlinData md = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new AbandonPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }


    /**
     * Section panel that registers only the WHICH property through its super constructor, and both
     * update methods read or write just that key.
     */
    private static class AbandonPanel extends APropEditPanel<AbandonOccTargetActionBuilder> {
        private static final long serialVersionUID = 1L;
        private final guiComboBox<AbandonOccTargets.Which> d_chooser;

        public AbandonPanel(MerlinData md) {
            super(AbandonOccTargets.WHICH);

            // The list holds every Which value in declaration order, and each item's label is
            // built from that value's short and long descriptions.
            d_chooser = initComboBox(guiUtil.newCombo(which -> guiUtil.encodeToHtmlLabels(which.shortDesc, which.longDesc),
                    AbandonOccTargets.Which.values()));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(guiUtil.lbl(intl("Targets:"), intl("Defines which target(s) will be abandoned.")),
                    d_chooser);
        }

        @Override
        protected void updateFromProps(AbandonOccTargetActionBuilder props) {
            d_chooser.setSelectedItem(props.get(AbandonOccTargets.WHICH));
        }

        @Override
        protected void updateToProps(AbandonOccTargetActionBuilder props) {
            props.set(AbandonOccTargets.WHICH, d_chooser.getSelectedItem());
        }
    }
}
