/*
 * Edits the text of one script object in a JavaScript-highlighting text area. init loads the text
 * and clears the modified flag, any document edit sets the flag, and commit writes the text back
 * inside a write lock and an undo block before clearing the flag again.
 */
package merlin.gui.scripting;

import java.awt.BorderLayout;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

public class ScriptEditorPanel extends guiPanel implements IEditor<ScriptObj> {

	private static final long serialVersionUID = -2258666766649583432L;

	private final RSyntaxTextArea d_textArea;

	public ScriptEditorPanel() {
		d_textArea = new RSyntaxTextArea(20, 80);
		d_textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
		// Every insert, removal or attribute change marks the panel modified, including the
		// setText call in init.
		d_textArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				changed(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				changed(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed(e);
			}

			private void changed(DocumentEvent e) {
				setModified(true);
			}
		});

		d_textArea.setEnabled(false);
		RTextScrollPane sp = new RTextScrollPane(d_textArea);
		add(sp, BorderLayout.CENTER);
	}

	private boolean d_modified;

	@Override
	public void setModified(boolean modified) {
		super.setModified(modified);

		d_modified = modified;
	}

	@Override
	public boolean isModified() {
		// Reports modified if either this flag or the base class flag is set.
		return d_modified || super.isModified();
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public ScriptObj preview(ScriptObj p) {
		return p;
	}

	@Override
	public void init(ScriptObj dataObj) {
		if (dataObj == null) {
			// A null object only disables the panel; the old text stays in the text area.
			setEnabled(false);
		} else {
			setEnabled(true);
			d_textArea.setText(dataObj.getScript());
			// Cleared after setText, because the document listener has just set it.
			setModified(false);
		}
	}

	@Override
	public ScriptObj commit(ScriptObj dataObj) {
		if (dataObj != null) {
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit JSON Object"));
						// Recorded before setScript so that undoing restores the previous script.
						Undo.insertUndoEntry_restore(md, dataObj);

						dataObj.setScript(d_textArea.getText());
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};

			UIHook.run(this, "JsonPnl.commit", op, 0);
		}

		// Cleared even when dataObj is null and nothing was written.
		setModified(false);
		return dataObj;
	}
}
