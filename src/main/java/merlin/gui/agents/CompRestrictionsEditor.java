/*
 * Edits a component-restrictions value through a single HTML link that opens a modal dialog. Each
 * click builds a dialog holding a restrictions panel seeded with the current value. When the
 * dialog is accepted, the panel's committed result becomes the editor's new value. The link text
 * shows only whether a value is present, with a mixed marker for null.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile.CompRestrictions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;

public class CompRestrictionsEditor
    extends AValEditor<CompRestrictions> {
    private static final long serialVersionUID = -271678286277304540L;

    private final JEditorPane d_editor;

    public CompRestrictionsEditor(MerlinData md) {
        super(CompRestrictions.class);
        d_editor = guiUtil.getHtmlLabel(
            "",
            e -> {
                // A new dialog is built on each click, so it opens with the current value and
                // owner.
                CompRestrictionsDlg dlg = new CompRestrictionsDlg(
                        SwingUtilities.getWindowAncestor((Component)e.getSource()),
                        getValue());
                // A result of 1 is taken as acceptance, and any other result leaves the value
                // unchanged. The dialog is disposed in both cases.
                if (dlg.doModal() == 1) {
                    CompRestrictions newVal = dlg.commit();
                    setValue(newVal);
                }
                dlg.dispose();
            });
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(d_editor, new double[] {1.0, 1.0});
        // Fills in the link text right away, since the label is created with empty text.
        loadValue(getValue());
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.add(d_editor, 1.0);
    }
    
    @Override
    protected CompRestrictions saveValue() {
        // The value is never edited in place, only replaced by setValue after the dialog, so
        // saving just returns it.
        return getValue();
    }

    @Override
    protected void loadValue(CompRestrictions value) {
        // Null stands for no single shared value and shows a mixed marker. Any non-null value
        // shows the same edit link, whatever its contents.
        if (value != null) {
            d_editor.setText(
                "<html><a href=\"blank\">" +
                intl("Edit...") +
                "</a></html>");
        } else {
            d_editor.setText(
                "<html><a href=\"blank\">" +
                intl("&lt;mixed&gt;") +
                "</a></html>");
        }
    }

    /**
     * Modal dialog wrapping a restrictions panel. Once it is accepted, call commit to read the
     * edited restrictions back out of the panel.
     */
    public static class CompRestrictionsDlg
        extends guiDialog
    {
        private static final long serialVersionUID = -4559761985821006640L;

        private final CompRestrictionsPanel d_compRestrictionsPnl =
            new CompRestrictionsPanel();

        public CompRestrictionsDlg(
            Window owner, CompRestrictions compRestrictions)
        {
            super(owner, intl("Restricted Components"), 9);
            d_compRestrictionsPnl.addToLayout(getDialogPane());
            d_compRestrictionsPnl.init(compRestrictions);
        }

        public CompRestrictions commit() {
            return d_compRestrictionsPnl.commit();
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            // The base dialog's checks run first and then the panel's, and either one failing
            // makes the whole validation fail.
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }
            if (!d_compRestrictionsPnl.validateData(
                    this, showWarn, allowModify))
            {
                return false;
            }
            return true;
        }
    }
}
