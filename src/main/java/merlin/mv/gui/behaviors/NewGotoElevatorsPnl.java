/*
 * Builds the panel for a go-to action whose destination is a set of elevators and a target floor.
 * The inner ElevatorPanel pairs an elevator chooser with a floor combo. The shared consumer
 * d_updateFloorElevators narrows the floor list to the chosen elevators, or widens it to every
 * elevator in the model when none are chosen. Chooser value changes and edit events drive that
 * consumer. updateToProps writes elevators and then floor to the builder, and updateFromProps
 * restores them in the same order.
 */
package merlin.mv.gui.behaviors;

import java.util.Collection;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.APropEditPanel;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiLabel;

public class NewGotoElevatorsPnl extends ANewBehaviorActionPnl<GotoActionBuilder>
{
    private static final long serialVersionUID = 1L;

    /**
     * Assigned in ElevatorPanel's constructor and handed to the chooser as well, so the panel and
     * the chooser refresh the floor list through the same code.
     */
    Consumer<Collection<Elevator>> d_updateFloorElevators;

    public NewGotoElevatorsPnl()
    {
        super();

        MerlinData md = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<GotoActionBuilder>());
        addSeparator();
        addSection(new ElevatorPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<GotoActionBuilder>());
    }

    private class ElevatorPanel extends APropEditPanel<GotoActionBuilder>
    {
        private static final long serialVersionUID = 1L;

        private final ElevatorChooser d_chooser;
        private final ElevatorFloorComboBox d_floor;

        public ElevatorPanel(MerlinData md)
        {
            super(GotoActionBuilder.DEST_CHANGED);

            d_floor = new ElevatorFloorComboBox(md);
                d_updateFloorElevators = elevators ->
                {
                    // With no elevators chosen, the combo gets floors for every Elevator found by
                    // flattening md.elevators, instead of an empty list.
                    if (elevators.isEmpty())
                    {
                        d_floor.setElevators(md.elevators.flatten(Elevator.class));
                    }
                    else
                    {
                        d_floor.setElevators(elevators);
                    }
                };
                // The chooser receives the consumer so it can refresh the floor list itself, in
                // addition to the listeners added below.
                d_chooser = new ElevatorChooser(md, d_updateFloorElevators);
                d_chooser.setButtonLabel(8, GO_BACK);
                setLayout(new MigLayout("al center center, insets 0, gap 6"));

                add(new guiLabel(Intl.intl("Elevators:")));
                add(d_chooser);
                add(new guiLabel(Intl.intl("Target Floor:")), "newline");
                add(d_floor, "growx");

                initComboBox(d_floor);

                // Any change to the chosen elevators refreshes which floors the combo offers.
                d_chooser.addValueListener(e -> d_updateFloorElevators.accept(d_chooser.getElevators()));
                // When the edit flag turns true, the floor list is refreshed first and then the
                // whole panel is pushed into the builder, so the builder sees a floor list that
                // matches the elevators.
                d_chooser.addPropertyChangeListener("edit", e ->
                {
                    if ((boolean)e.getNewValue())
                    {
                        d_updateFloorElevators.accept(d_chooser.getElevators());
                        getUpdateToCommand().updateProp(this, true);
                    }
                });
        }

        @Override
        protected void updateFromProps(GotoActionBuilder props)
        {
            // Elevators are restored before the floor is selected, matching the order
            // updateToProps writes them.
            d_chooser.setObjs(props.getElevators());
            d_floor.setSelectedItem(props.getTargetFloor());
        }

        @Override
        protected void updateToProps(GotoActionBuilder props)
        {
            props.setElevatorDest(d_chooser.getElevators());
            // The cast assumes the combo holds Floor items; a null selection passes through as
            // null.
            props.setFloorDest((Floor)d_floor.getSelectedItem());
        }
    }
}
