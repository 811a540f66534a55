/*
 * Builds the editing panel for a go-to-queue action. It stacks three sections with separators
 * between them: the shared behavior section, a queue picker and the action-creation section. The
 * queue picker is an APropEditPanel bound to a GotoActionBuilder. It fills its chooser from the
 * builder's queues, and sends each selection change back to the builder as the queue destination.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.QueueChooser;

import thunderheadeng.gui.GridBagHelper;

public class NewGotoQueuePnl extends ANewBehaviorActionPnl<GotoActionBuilder>
{

    private static final long serialVersionUID = 1L;

    public NewGotoQueuePnl()
    {
        super();

        // The application's data is read once here so the queue chooser can list the model's
        // queues.
        final MerlinData md = MerlinApp.getApp().getData();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new QueuesPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    private static class QueuesPanel extends APropEditPanel<GotoActionBuilder>
    {

        private static final long serialVersionUID = 1L;

        private final QueueChooser d_chooser;

        public QueuesPanel(final MerlinData md)
        {
            // Uses DEST_CHANGED, the same key the waypoint location editor uses, so this section
            // is tied to the builder's destination.
            super(GotoActionBuilder.DEST_CHANGED);

            d_chooser = new QueueChooser(md);
            // Each chooser value change goes through the base panel's update command, which leads
            // to updateToProps writing the queues into the builder.
            d_chooser.addValueListener(e -> { getUpdateToCommand().updateProp(d_chooser, true); });
            d_chooser.setButtonLabel(1, CREATE);
            d_chooser.setButtonLabel(8, GO_BACK);

            final GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Queue:"), d_chooser);

            // Only a true "edit" value commits the builder's pending properties for this panel; a
            // false value is ignored.
            d_chooser.addPropertyChangeListener("edit", e -> {
                if ((Boolean) e.getNewValue()) {
                    props().commit(this);
                }
            });
        }

        /**
         * Loads the builder's current queue list into the chooser, so a reopened panel shows the
         * saved destination.
         */
        @Override
        protected void updateFromProps(final GotoActionBuilder props)
        {
            d_chooser.setObjs(props.getQueues());
        }

        /**
         * Stores the chooser's selected queues as the builder's queue destination.
         */
        @Override
        protected void updateToProps(final GotoActionBuilder props)
        {
            props.setQueueDest(d_chooser.getObjs());
        }
    }
}
