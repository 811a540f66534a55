/*
 * Builds the panel for a wait action. The wait time is edited with a compact distributed-value
 * editor. That editor is bound to WAIT_TIME_CHANGED and synced through updateFromProps and
 * updateToProps. activate opens the editor's own value editing: accepting it creates the action,
 * and declining cancels.
 */
package merlin.mv.gui.behaviors;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.builders.WaitActionBuilder;
import merlin.gui.stat.CompactDistributedValPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.stat.IDistributedVal;

public class NewWaitActionPnl extends ANewBehaviorActionPnl<WaitActionBuilder>
{

    private static final long serialVersionUID = 1L;

    /**
     * The constructor argument 1 is passed to the editor as given.
     */
    private final CompactDistributedValPnl d_delayEditor = new CompactDistributedValPnl(Intl.intl("Wait Time:"), 1);

    public NewWaitActionPnl()
    {
        super(WaitActionBuilder.WAIT_TIME_CHANGED);

        d_delayEditor.setButtonLabel(1, CREATE);
        // Registering the editor as a default listener lets the base panel react to its value
        // changes.
        addDefaultListener(d_delayEditor);

        final guiPanel propsPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(propsPnl, false);
        // Fill NONE keeps the editor at its preferred size, and weight 1.0 gives the row the extra
        // horizontal space.
        gb.addRow(Intl.intl("Wait Time:"), d_delayEditor, 1.0, GridBagConstraints.NONE);

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(propsPnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate()
    {
        // editValue returning true means the user accepted the edit; any other result cancels the
        // new action.
        if (d_delayEditor.editValue()) {
            create();
        }
        else {
            cancel();
        }
    }

    @Override
    protected void updateFromProps(final WaitActionBuilder props)
    {
        d_delayEditor.setValue(props.getWaitTime());
    }

    @Override
    protected void updateToProps(final WaitActionBuilder props)
    {
        // Stores the editor's value, cast to IDistributedVal, as the builder's wait time.
        props.setWaitTime((IDistributedVal) d_delayEditor.getValue());
    }
}
