/*
 * Builds the panel for a go-to action whose destination is a set of occupant targets, plus how an
 * occupant chooses among them. LocsPanel combines a target chooser with two combos for priority
 * preference and distance preference. Chooser changes are pushed straight into the builder, and
 * pending changes are committed when the chooser's edit flag turns true. updateFromProps and
 * updateToProps copy the targets and both preferences between the editors and the builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.gui.APropEditPanel;
import merlin.gui.OccTargetsChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Pair;

public class NewGotoOccTargetPnl extends ANewBehaviorActionPnl<GotoActionBuilder>
{
    private static final long serialVersionUID = 1L;

    public NewGotoOccTargetPnl()
    {
        super();

        MerlinData md = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<GotoActionBuilder>());
        addSeparator();
        addSection(new LocsPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<GotoActionBuilder>());
    }

    /**
     * Static nested, so it relies only on its own fields and the inherited props(), update command
     * and initComboBox.
     */
    private static class LocsPanel extends APropEditPanel<GotoActionBuilder>
    {
        private static final long serialVersionUID = 1L;

        private final OccTargetsChooser d_occTargets;
        private final guiComboBox<GotoOccTarget.DistancePref> d_distPref;
        private final guiComboBox<GotoOccTarget.PriorityPref> d_priorityPref;

        public LocsPanel(MerlinData md)
        {
            super(GotoActionBuilder.DEST_CHANGED, GotoOccTarget.PROP_PRIORITY_PREF, GotoOccTarget.PROP_DIST_PREF);

            d_occTargets = new OccTargetsChooser(md);
            // Each change to the chosen targets is written to the builder immediately.
            d_occTargets.addValueListener(e -> getUpdateToCommand().updateProp(d_occTargets, true));
            d_occTargets.setButtonLabel(1, CREATE);
            // Buttons 1 and 8 of the chooser take the shared CREATE and GO_BACK labels.
            d_occTargets.setButtonLabel(8, GO_BACK);
            // Each enum choice is shown as a name and description pair; initComboBox returns the
            // combo, which lets these fields stay final.
            d_distPref = initComboBox(guiUtil.newCombo((choice -> new Pair<>(choice.name, choice.desc)), GotoOccTarget.DistancePref.values()));
            d_priorityPref = initComboBox(guiUtil.newCombo((pref -> new Pair<>(pref.name, pref.desc)), GotoOccTarget.PriorityPref.values()));

            GridBagHelper gb = new GridBagHelper(this);
            // rowSpace is set before any row is added, so the spacing applies to all three rows.
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Occ Targets:"), d_occTargets);
            gb.addRow(guiUtil.lbl(Intl.intl("Priority Preference:"), "<html>" +
                Intl.intl("Defines the occupant's preference for a target based on the<br>target's priority. This interacts with the <b>Distance Preference</b><br>to define how the occupant chooses a target.")),
                d_priorityPref, 1.0);
            gb.addRow(guiUtil.lbl(Intl.intl("Distance Preference:"), "<html>" +
                Intl.intl("Defines the occupant's preference for a target based on the distance<br>to the target. This is secondary to the <b>Priority Preference</b>,<br>but also helps define how the occupant chooses a target.")),
                d_distPref, 1.0);

            d_occTargets.addPropertyChangeListener("edit", e ->
            {
                // Commit the pending changes once the edit flag turns true
                if ((boolean)e.getNewValue()) props().commit(this);
            });
        }

        @Override
        protected void updateFromProps(GotoActionBuilder props)
        {
            d_occTargets.setObjs(props.getOccTargets());
            // Both preferences are read through the generic get on the builder, while the targets
            // use their own getter.
            d_distPref.setSelectedItem(props.get(GotoOccTarget.PROP_DIST_PREF));
            d_priorityPref.setSelectedItem(props.get(GotoOccTarget.PROP_PRIORITY_PREF));
        }

        @Override
        protected void updateToProps(GotoActionBuilder props)
        {
            // Targets go through setOccTargetsDest, and the two preferences are written with the
            // generic set, mirroring updateFromProps.
            props.setOccTargetsDest(d_occTargets.getObjs());
            props.set(GotoOccTarget.PROP_DIST_PREF, (GotoOccTarget.DistancePref)d_distPref.getSelectedItem());
            props.set(GotoOccTarget.PROP_PRIORITY_PREF, (GotoOccTarget.PriorityPref)d_priorityPref.getSelectedItem());
        }
    }
}
