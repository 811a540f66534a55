/*
 * Builds the panel for a wait-until action. The trigger is edited with a WaitUntilSrcPnl bound to
 * TRIGGER_TIME_CHANGED. The editor is seeded from and written to the builder's wait source.
 * activate opens the editor's value editing: accepting creates the action, and declining cancels.
 */
package merlin.mv.gui.behaviors;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.builders.WaitUntilActionBuilder;
import merlin.data.egress.scripting.IWaitUntilSrc;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

public class NewWaitUntilPnl extends ANewBehaviorActionPnl<WaitUntilActionBuilder>
{

    private static final long serialVersionUID = 1L;

    private final WaitUntilSrcPnl d_waitEditor = new WaitUntilSrcPnl(Intl.intl("Wait Until Time"));

    public NewWaitUntilPnl()
    {
        super(WaitUntilActionBuilder.TRIGGER_TIME_CHANGED);

        d_waitEditor.setButtonLabel(1, CREATE);
        // Adding the editor as a default listener lets the base panel pick up its value changes.
        addDefaultListener(d_waitEditor);

        final guiPanel propsPnl = new guiPanel();
        final GridBagHelper gbh = new GridBagHelper(propsPnl, false);
        // Fill NONE keeps the editor at its preferred size inside the row.
        gbh.addRow(Intl.intl("Wait Until Time:"), d_waitEditor, 1.0, GridBagConstraints.NONE);

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(propsPnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate()
    {
        // A true result from editValue means the user accepted, so the action is created;
        // otherwise it is cancelled.
        if (d_waitEditor.editValue()) {
            create();
        }
        else {
            cancel();
        }
    }

    @Override
    protected void updateFromProps(final WaitUntilActionBuilder props)
    {
        d_waitEditor.setValue(props.getWaitSrc());
    }

    @Override
    protected void updateToProps(final WaitUntilActionBuilder props)
    {
        // The editor's value is cast to IWaitUntilSrc, the type setWaitSrc expects.
        props.setWaitSrc((IWaitUntilSrc) d_waitEditor.getValue());
    }
}
