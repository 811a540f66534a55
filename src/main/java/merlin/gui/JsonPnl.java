/*
 * Edits one JSON object as plain text in a scrollable text area and writes it back as a single
 * undoable change. Every insert, remove or attribute change in the text document sets the modified
 * flag, which init and commit clear again. init loads the object's text, or disables the panel
 * when given null; commit copies the text into the object inside a write-locked operation that
 * first records an undo restore entry. preview returns its argument unchanged.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.JsonObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

public class JsonPnl
        extends guiPanel
        implements IEditor<JsonObj>
{
    private static final long serialVersionUID = -4322263766736040157L;
    private final JTextArea d_textArea = new JTextArea();
    /**
     * Tracked alongside the base panel's own flag; isModified reports true if either is set.
     */
    private boolean d_modified;

    public JsonPnl()
    {
        // All three document callbacks route to one handler, so any kind of text change marks the
        // panel modified.
        d_textArea.getDocument().addDocumentListener(
                new DocumentListener()
                {
                    @Override
                    public void removeUpdate(
                            DocumentEvent e
                    )
                    {
                        changed(e);
                    }//JsonPnl.<init>...removeUpdate

                    @Override
                    public void insertUpdate(
                            DocumentEvent e
                    )
                    {
                        changed(e);
                    }//JsonPnl.<init>...insertUpdate

                    @Override
                    public void changedUpdate(
                            DocumentEvent e
                    )
                    {
                        changed(e);
                    }//JsonPnl.<init>...changedUpdate

                    private void changed(
                            DocumentEvent e
                    )
                    {
                        setModified(true);
                    }//JsonPnl.<init>...changed
                });//addDocumentListener
        JScrollPane sp = new JScrollPane(d_textArea);
        sp.setPreferredSize(new Dimension(300, 200));
        add(sp, BorderLayout.CENTER);
    }//JsonPnl.<init>

    @Override
    public void setModified(
            boolean modified
    )
    {
        // Updates both flags together so setModified(false) clears the state that isModified
        // combines.
        super.setModified(modified);
        d_modified = modified;
    }//JsonPnl.setModified

    @Override
    public boolean isModified()
    {
        return d_modified || super.isModified();
    }//JsonPnl.isModified

    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }//JsonPnl.getEditorPanel

    @Override
    public JsonObj preview(
            JsonObj previewObj
    )
    {
        return previewObj;
    }//JsonPnl.preview

    @Override
    public void init(
            JsonObj dataObj
    )
    {
        // A null object only disables the panel; the text area keeps whatever text it showed
        // before.
        if(dataObj == null)
            setEnabled(false);
        else
        {
            setEnabled(true);
            d_textArea.setText(dataObj.getJson());
            // setText fires document events that set the flag, so it is cleared here to show the
            // freshly loaded text as unchanged.
            setModified(false);
        }//else
    }//JsonPnl.init

    @Override
    public JsonObj commit(
            JsonObj dataObj
    )
    {
        if(dataObj != null)
        {
            AMerlinOp op = new AMerlinOp()
            {
                @Override
                public void run(
                        MerlinApp app
                        , MerlinData md
                )
                {
                    try(MerlinData.WriteLock lock = md.lockWrite())
                    {
                        Undo.begin(Intl.intl("Edit JSON Object"));
                        // The restore entry is recorded before setJson, so undoing brings back the
                        // object's previous text.
                        Undo.insertUndoEntry_restore(md, dataObj);
                        dataObj.setJson(d_textArea.getText());
                        Undo.end(MerlinApp.getApp().getData());
                    }//lock
                }//AMerlinOp.run
            };
            UIHook.run(this
                    , "JsonPnl.commit"
                    , op
                    , 0);
        }//if
        // Runs even when dataObj is null, so a commit always leaves the panel unmodified.
        setModified(false);
        return dataObj;
    }//JsonPnl.commit

}//class JsonPnl
