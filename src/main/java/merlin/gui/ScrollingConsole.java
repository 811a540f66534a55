package merlin.gui;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JScrollBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A read-only text console that keeps its last lines in view while lines are added (from any
 * thread).
 */
public class ScrollingConsole extends JScrollPane {
	private static final long serialVersionUID = 1L;

	/** The style of ordinary lines. */
	public static final AttributeSet STYLE_DEFAULT;
	/** The style of warnings and errors. */
	public static final AttributeSet STYLE_WARN;

	static {
		SimpleAttributeSet def = new SimpleAttributeSet();
		StyleConstants.setFontFamily(def, Font.MONOSPACED);
		STYLE_DEFAULT = def;
		// Built from def, so warnings are monospaced too, only in a different colour.
		SimpleAttributeSet warn = new SimpleAttributeSet(def);
		StyleConstants.setForeground(warn, new Color(0xC0, 0x00, 0x00));
		STYLE_WARN = warn;
	}

	private final JTextPane d_text = new JTextPane();

	public ScrollingConsole() {
		d_text.setEditable(false);
		setViewportView(d_text);
	}

	public void addLine(String line) {
		addLine(STYLE_DEFAULT, line);
	}

	/** Adds a line in the given style and scrolls to it if the view was at the end. */
	public void addLine(AttributeSet style, String line) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Calls from other threads are queued on the event thread. Lines added from one thread
			// keep their order.
			SwingUtilities.invokeLater(() -> addLine(style, line));
			return;
		}
		JScrollBar bar = getVerticalScrollBar();
		// Read before the insert grows the maximum, with a 4 pixel slack. If the user has scrolled
		// up, the view stays where it is.
		boolean atEnd = bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 4;
		StyledDocument doc = d_text.getStyledDocument();
		try {
			// A null line adds an empty line.
			doc.insertString(doc.getLength(), (line == null ? "" : line) + "\n", style);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		if (atEnd)
			d_text.setCaretPosition(doc.getLength());
	}

	/** The text of the console. */
	public String getText() {
		StyledDocument doc = d_text.getStyledDocument();
		try {
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the text of the console to ps. */
	public void writeText(PrintStream ps) {
		ps.print(getText());
		ps.flush();
	}

	public void clear() {
		d_text.setText("");
	}
}
