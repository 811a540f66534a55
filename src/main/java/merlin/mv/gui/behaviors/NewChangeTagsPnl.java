/*
 * Opens a modal dialog for an action that changes occupant tags, with an operation combo and a
 * tags field prefilled from the builder. Whether the field accepts empty tags follows the selected
 * operation's tagsCanBeEmpty flag. That rule is applied once at the start and again on every new
 * selection. Accepting the dialog writes both values into the builder and calls create, and any
 * other result calls cancel.
 */
package merlin.mv.gui.behaviors;

import static merlin.Intl.intl;

import java.awt.event.ItemEvent;

import merlin.builders.ChangeTagsActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeTags;
import merlin.gui.TagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class NewChangeTagsPnl extends ANewBehaviorActionPnl<ChangeTagsActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewChangeTagsPnl(MerlinData md) {
        super();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {
        final guiDialog dlg = new guiDialog(guiUtil.getWindow(this), intl("Change Tags"),
                9);
        dlg.getButton(1).setText(CREATE);
        guiPanel mainPnl = dlg.getDialogPane();

        final guiComboBox<ChangeTags.Operation> opCombo = guiUtil.newCombo(
                op -> guiUtil.encodeToHtmlLabel(op.name, op.description),
                ChangeTags.Operation.values());
        final TagsField tagsFld = new TagsField();
        // Null tags are rejected for every operation, while emptiness depends on the operation.
        tagsFld.setNullAllowed(false);

        Runnable updateTagsFld = () -> tagsFld.setEmptyAllowed(opCombo.getSelectedItem().tagsCanBeEmpty);
        updateTagsFld.run();
        opCombo.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;

            updateTagsFld.run();
        });

        // If the stored operation differs from the current item, setting it fires the listener, so
        // the empty rule matches before the stored tags are loaded.
        opCombo.setSelectedItem(props().get(ChangeTags.OPERATION));
        tagsFld.setValue(props().get(ChangeTagsActionBuilder.STR_TAGS));

        // Clears any earlier pane contents so the grid starts empty.
        mainPnl.removeAll();
        GridBagHelper gb = new GridBagHelper(mainPnl);
        gb.addRow(
                guiUtil.lbl(intl("Operation:"), intl("Specifies how the tags should be applied to the occupant.")),
                opCombo, 1.0);
        gb.addRow(
                guiUtil.lbl(intl("Tags:"), intl("The tags for the operation.")),
                tagsFld, 1.0);
        gb.finalizeRows();

        // Button 1, labelled CREATE, is the only result treated as acceptance.
        if (dlg.doModal() != 1) {
            cancel();

        } else {
            // Operation and tags are written as a pair between pause and resume before create
            // runs.
            props().pause();
            props().set(ChangeTags.OPERATION, opCombo.getSelectedItem());
            props().set(ChangeTagsActionBuilder.STR_TAGS, tagsFld.getValue());
            props().resume();

            create();
        }
    }
}
