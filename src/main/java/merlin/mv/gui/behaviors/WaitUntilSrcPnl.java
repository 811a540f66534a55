/*
 * Shows an IWaitUntilSrc as a single clickable HTML link; clicking it opens a modal dialog holding
 * a WaitSrcEditorPnl, and only pressing OK copies the dialog's result back into this editor.
 * loadValue rebuilds the link text from format, shortened to fit the label's font, with the full
 * text as tooltip when cut. saveValue returns the held value unchanged, because edits only arrive
 * through the dialog.
 */
package merlin.mv.gui.behaviors;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.guiUtil;
import merlin.gui.value.APopupValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;

/**
 * A panel that provides editing of a {@link IWaitUntilSrc} through a link that opens an editor dialog.
 */

public class WaitUntilSrcPnl extends APopupValEditor<IWaitUntilSrc>
{
    private static final long serialVersionUID = 1L;

    private final String d_name;
    private final JEditorPane d_editor;

    public WaitUntilSrcPnl(String name)
    {
        super(IWaitUntilSrc.class);

        d_name=name;
        // Clicking the link runs editValue, which is the only way the value changes from the UI.
        d_editor=guiUtil.getHtmlLabel("",e->editValue());

        GridBagHelper gbh=new GridBagHelper(this,false);
        gbh.addRow(d_editor);
        gbh.finalizeRows();

        // Renders the initial value so the label does not stay at its empty starting text.
        loadValue((IWaitUntilSrc)getValue());
    }

    @Override
    public void add(GridBagHelper gb)
        {}

    @Override
    public boolean editValue()
    {
        // The one-argument constructor enables all editor types (OPT_ALL).
        WaitSrcEditorPnl pnl=new WaitSrcEditorPnl(1);

        guiDialog dlg=new guiDialog(SwingUtilities.getWindowAncestor(this),d_name,9);
        applyButtonLabels(dlg);
        GridBagHelper gbh=new GridBagHelper(dlg.getDialogPane());
        gbh.addRow(pnl);
        gbh.finalizeRows();

        // Seeds the dialog with the current value; on cancel this editor's value stays untouched.
        pnl.setValue((IWaitUntilSrc)getValue());

         // If user pressed OK, set the edited value to the pnl value
        if (dlg.doModal()==1)
        {
            setValue((IWaitUntilSrc)pnl.getValue());
            return true;
        }
        else
            return false;
    }

    @Override
    protected void loadValue(IWaitUntilSrc value)
    {
        FontMetrics fm=d_editor.getFontMetrics(d_editor.getFont());
        String str=format(value,true);
        String shortened=guiUtil.shorten(str,100,fm);
        String lblStr="<html><a href=\"blank\">"+shortened+"</a></html>";
        d_editor.setText(lblStr);
        // Clears the tooltip when nothing was cut, so text from an earlier, longer value does not
        // linger.
        if (!str.equals(shortened))
            d_editor.setToolTipText(str);
        else
            d_editor.setToolTipText(null);
        setModified(true);
        revalidate();
    }

    @Override
    protected IWaitUntilSrc saveValue()
        { return (IWaitUntilSrc)getValue(); }

    /**
     * Get a human readable label to represent the wait timer.
     */

    public static String format(IWaitUntilSrc src, boolean verbose)
        { return guiWaitSrcUtil.format(src,verbose); }
}
