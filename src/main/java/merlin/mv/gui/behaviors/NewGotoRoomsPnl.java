/*
 * Builds the editing panel for a go-to-rooms action. The layout is the same as the queue version,
 * with the shared behavior section, a room picker and the action-creation section. The row label
 * is supplied by the caller. The room picker keeps three things in step with the builder: the
 * chosen rooms, the rooms filter and whether "any" is allowed under that filter. It writes the
 * selected rooms back as the destination.
 */
package merlin.mv.gui.behaviors;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoRooms;
import merlin.gui.APropEditPanel;
import merlin.gui.RoomChooser;

import thunderheadeng.gui.GridBagHelper;

public class NewGotoRoomsPnl extends ANewBehaviorActionPnl<GotoActionBuilder>
{

    private static final long serialVersionUID = 1L;

    public NewGotoRoomsPnl(final String label)
    {
        super();

        final MerlinData md = MerlinApp.getApp().getData();

        addSection(new BehaviorPnl<>());
        addSeparator();
        // The caller's label is passed straight through to the room row, so one class serves
        // different go-to-rooms wordings.
        addSection(new RoomsPanel(md, label));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    private static class RoomsPanel extends APropEditPanel<GotoActionBuilder>
    {

        private static final long serialVersionUID = 1L;

        private final RoomChooser d_chooser;

        public RoomsPanel(final MerlinData md, final String label)
        {
            // Registered on DEST_CHANGED so destination edits from the builder reach this section.
            super(GotoActionBuilder.DEST_CHANGED);

            d_chooser = new RoomChooser(md);
            // A chooser value change is forwarded through the update command, which ends in
            // updateToProps setting the room destination.
            d_chooser.addValueListener(e -> { getUpdateToCommand().updateProp(d_chooser, true); });
            d_chooser.setButtonLabel(1, CREATE);
            d_chooser.setButtonLabel(8, GO_BACK);

            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(label, d_chooser);

            d_chooser.addPropertyChangeListener("edit", e -> {
                if ((Boolean) e.getNewValue()) {
                    // The builder's properties are committed only when the chooser reports "edit"
                    // as true.
                    props().commit(this);
                }
            });
        }

        @Override
        protected void updateFromProps(final GotoActionBuilder props)
        {
            // The filter is applied after the objects, and the any-allowed flag is computed from
            // that same builder filter, so the three chooser settings agree.
            d_chooser.setObjs(props.getRooms());
            d_chooser.setFilter(props.getRoomsFilter());
            d_chooser.setAnyAllowed(GotoRooms.getAnyAllowed(props.getRoomsFilter()));
        }

        @Override
        protected void updateToProps(final GotoActionBuilder props)
        {
            // Reads getRooms from the chooser and stores the result as the builder's room
            // destination.
            props.setRoomsDest(d_chooser.getRooms());
        }
    }
}
