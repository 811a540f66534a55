/*
 * Shows an IValEditor's component filling a resizable dialog. init pushes a starting value into
 * the editor, and getCurve reads the edited value back from it.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.IValEditor;

/**
 * Simple dialog for {@link IValEditor} value editing
 **/
public class EditValDlg<T> extends guiDialog
{
	private static final long serialVersionUID = 8145025826623183966L;
	
	private final IValEditor<T> d_editor;
	
	public EditValDlg(Window owner, String title, IValEditor<T> editor)
	{
		super(owner, title, 9);
		d_editor = editor;
		
		Container content = getDialogPane();
		content.setLayout(new BorderLayout());
		// Placing the editor at CENTER lets it grow with the dialog when the dialog is resized.
		content.add(d_editor.getComponent(), BorderLayout.CENTER);
		setResizable(true);
	}
	
	public T getCurve()
	{
		return d_editor.getValue();
	}
	
	public void init(T c)
	{
		d_editor.setValue(c);
	}
}
