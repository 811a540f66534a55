/*
 * Builds the panel for a go-to action whose destination is a set of exits. It places a behavior
 * section, an exit-chooser section and a create section in order. ExitsPanel pushes each chooser
 * change into the builder, commits pending builder changes when the chooser's edit flag turns
 * true, and copies the exits back and forth through setExitsDest and getExits.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ExitChooser;

import thunderheadeng.gui.GridBagHelper;

public class NewGotoExitsPnl extends ANewBehaviorActionPnl<GotoActionBuilder>
{
    private static final long serialVersionUID = 1L;

    public NewGotoExitsPnl()
    {
        super();

        MerlinData md = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<GotoActionBuilder>());
        addSeparator();
        addSection(new ExitsPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<GotoActionBuilder>());
    }

    /**
     * Static nested, so it works only through its own chooser and the inherited props() and update
     * command, with no access to outer-panel state.
     */
    private static class ExitsPanel extends APropEditPanel<GotoActionBuilder>
    {
        private static final long serialVersionUID = 1L;

        private final ExitChooser d_chooser;

        public ExitsPanel(MerlinData md)
        {
            super(GotoActionBuilder.DEST_CHANGED);

            d_chooser = new ExitChooser(md);
            // Each value change is pushed into the builder immediately, in addition to the commit
            // made on edit.
            d_chooser.addValueListener(e -> getUpdateToCommand().updateProp(d_chooser, true));
            // Buttons 1 and 8 of the chooser are relabelled with the shared CREATE and GO_BACK
            // texts.
            d_chooser.setButtonLabel(1, CREATE);
            d_chooser.setButtonLabel(8, GO_BACK);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Exits:"), d_chooser);

            d_chooser.addPropertyChangeListener("edit", e ->
            {
                // Commit the pending changes once the edit flag turns true
                if ((boolean)e.getNewValue()) props().commit(this);
            });
        }

        @Override
        protected void updateFromProps(GotoActionBuilder props)
        {
            d_chooser.setObjs(props.getExits());
        }

        @Override
        protected void updateToProps(GotoActionBuilder props)
        {
            // Only the exits are written; other builder values are left as they are.
            props.setExitsDest(d_chooser.getExits());
        }
    }
}
