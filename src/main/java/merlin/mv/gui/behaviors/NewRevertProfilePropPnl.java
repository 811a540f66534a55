/*
 * Creates a reset-profile-property action through a modal dialog. The dialog holds one combo
 * listing profile properties, preselected with the builder's current PROFILE_PROP. Confirming
 * writes the chosen property back and creates the action. Any other result cancels.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.RevertProfilePropActionBuilder;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;

public class NewRevertProfilePropPnl extends ANewBehaviorActionPnl<RevertProfilePropActionBuilder>
{

    private static final long serialVersionUID = 1L;

    public NewRevertProfilePropPnl()
    {
        super();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    /**
     * Delegates to NewChangeProfilePropPnl so the change and reset actions offer the same property
     * list.
     */
    public static guiComboBox<Object> createPropCombo(final boolean allowMixed)
    {
        return NewChangeProfilePropPnl.createPropCombo(allowMixed);
    }

    @Override
    public void activate()
    {
        // Passing false asks for a combo without the mixed-value option.
        final guiComboBox<Object> d_propCB = createPropCombo(false);

        final guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Reset Profile Property"), 9);
        dlg.getButton(1).setText(CREATE);

        final IPropertySet.Prop prop = props().get(RevertProfileProp.PROFILE_PROP);
        // Preselects the property currently stored in the builder.
        d_propCB.setSelectedItem(prop);

        final guiPanel mainPnl = dlg.getDialogPane();
        final GridBagHelper gb = new GridBagHelper(mainPnl);
        gb.addRow(Intl.intl("Property:"), d_propCB, 1.0);
        gb.finalizeRows();

        // show the dialog
        if (dlg.doModal() != 1) {
            // Closing without Create cancels the action and leaves PROFILE_PROP unchanged.
            cancel();
            return;
        }

        // The selection is cast back to IPropertySet.Prop, the type the PROFILE_PROP key holds.
        props().set(RevertProfileProp.PROFILE_PROP, (IPropertySet.Prop) d_propCB.getSelectedItem());

        create();
    }
}
