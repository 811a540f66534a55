/*
 * Builds the editor for an action that creates triggers, of type Attractor, at a chosen location.
 * Its middle section pairs a set chooser of trigger templates with a combo of location modes.
 * updateFromProps loads the attractor set and location mode from the builder, and updateToProps
 * writes both back. The set chooser pushes each edit at once through the update-to command, while
 * the combo is wired through initComboBox.
 */
package merlin.mv.gui.behaviors;

import static merlin.Intl.intl;

import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Pair;

public class NewCreateAttractorPnl extends ANewBehaviorActionPnl<CreateAttractorActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewCreateAttractorPnl(MerlinData md) {
        // The outer panel registers both the attractor and location properties.
        super(CreateAttractor.PROP_ATTRACTORS, CreateAttractor.PROP_LOCATION);

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new AttractorLocationPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }


    private static class AttractorLocationPanel extends APropEditPanel<CreateAttractorActionBuilder> {
        private static final long serialVersionUID = 1L;
        private final SetChooser<Attractor> d_chooser;
        private final guiComboBox<CreateAttractor.LocationMode> d_locationCombo;

        public AttractorLocationPanel(MerlinData md) {
            // This section passes only PROP_ATTRACTORS to its super constructor, yet updateToProps
            // also writes the location mode.
            super(CreateAttractor.PROP_ATTRACTORS);

            guiLabel attractorsLbl = guiUtil.lbl(
                    intl("Triggers:"),
                    intl("The set of triggers to create."));
            // Choices come from the model's attractorTemplates, and the lambda keeps only
            // attractors whose isTemplate() returns true.
            d_chooser = new SetChooser<>(md, intl("Triggers"), "", 0, md.attractorTemplates,
                    Attractor.class, (Attractor attractor) -> attractor.isTemplate());
            // Every value change is pushed at once through the update-to command, instead of
            // waiting for a later update pass.
            d_chooser.addValueListener(e -> getUpdateToCommand().updateProp(d_chooser, true));

            guiLabel locationLbl = guiUtil.lbl(
                    intl("Location:"),
                    intl("The location where triggers will be placed."));
            // Lists every LocationMode value, pairing its name with its desc, in the same (text,
            // tooltip) form used for other combos.
            d_locationCombo = initComboBox(guiUtil.newCombo(
                    location -> new Pair<>(location.name, location.desc),
                    CreateAttractor.LocationMode.values()));

            GridBagHelper gb = new GridBagHelper(this);

            gb.addRow(attractorsLbl, d_chooser);
            gb.addRow(locationLbl, d_locationCombo);
        }

        @Override
        protected void updateFromProps(CreateAttractorActionBuilder props) {
            // Both widgets are loaded through the builder's typed getters rather than generic
            // property lookups.
            d_chooser.setObjs(props.getAttractors());
            d_locationCombo.setSelectedItem(props.getLocationMode());
        }

        @Override
        protected void updateToProps(CreateAttractorActionBuilder props) {
            props.setAttractors(d_chooser.getObjs());
            props.setLocationMode(d_locationCombo.getSelectedItem());
        }
    }
}
