package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import merlin.Intl;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Tells the user that an action failed, showing the error report (which can be copied).
 */
public class ActionErrorDialog extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final JTextArea d_msg = new JTextArea(12, 60);

	public ActionErrorDialog(JFrame owner) {
		super(owner, Intl.intl("Error"), CLOSE);
		// Read-only but still selectable, so the report can be copied.
		d_msg.setEditable(false);
		// A monospaced font keeps the columns of the report aligned; the size of the default font
		// is kept.
		d_msg.setFont(new Font(Font.MONOSPACED, Font.PLAIN, d_msg.getFont().getSize()));

		guiLabel lbl = new guiLabel(Intl.intl("An error occurred while performing the action:"));
		lbl.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		JScrollPane sp = new JScrollPane(d_msg);
		sp.setPreferredSize(new Dimension(640, 240));

		guiPanel pnl = new guiPanel(new BorderLayout(0, 8));
		pnl.add(lbl, BorderLayout.NORTH);
		pnl.add(sp, BorderLayout.CENTER);
		setDialogComponent(pnl);
		setResizable(true);
	}

	public void setMsg(String msg) {
		d_msg.setText(msg);
		// Shows the report from its start; otherwise the view may be left at the end of a long
		// text.
		d_msg.setCaretPosition(0);
	}
}
