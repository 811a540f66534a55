package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.Predicates;

/**
 * A search box over a list of objects: an object matches when its text contains every word typed
 * (ignoring case). Observers hear {@link #FILTER_CHANGED} as the text changes and
 * {@link #SHOW_ALL_MATCHES} when the user presses Enter to see every match. The field turns red
 * when no object matches.
 */
public class SearchField<T> extends guiPanel implements IObservable {
	private static final long serialVersionUID = 1L;

	/** The search text changed. */
	public static final Object FILTER_CHANGED = "SearchField.FILTER_CHANGED";
	/** The user asked to see all the objects that match. */
	public static final Object SHOW_ALL_MATCHES = "SearchField.SHOW_ALL_MATCHES";

	private static final Color NO_MATCH_BG = new Color(0xFF, 0xD0, 0xD0);

	private final Supplier<Stream<T>> d_objs;
	private final Function<T, String> d_format;
	private final JTextField d_text = new JTextField(16);
	private final JButton d_clearBtn = new JButton("\u00d7");
	private final ObserverList d_observers = new ObserverList();

	/**
	 * @param objs the objects searched
	 * @param format the text of an object that is searched
	 */
	public SearchField(Supplier<Stream<T>> objs, Function<T, String> format) {
		super(new BorderLayout(2, 0));
		d_objs = objs;
		d_format = format;
		d_text.setToolTipText(Intl.intl("Type words to show only the matching rows; press Enter to show all matches."));
		d_clearBtn.setToolTipText(Intl.intl("Clear the search"));
		d_clearBtn.setMargin(new java.awt.Insets(0, 4, 0, 4));
		// Clearing empties the document, so observers hear FILTER_CHANGED.
		d_clearBtn.addActionListener(e -> clear());
		d_text.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				textChanged();
			}
		});
		// Enter fires only while the text field has the focus.
		d_text.registerKeyboardAction(e -> fireEvent(SHOW_ALL_MATCHES),
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		add(d_text, BorderLayout.CENTER);
		add(d_clearBtn, BorderLayout.EAST);
	}

	private void textChanged() {
		// Empty text is never marked. Each change runs the filter over a fresh stream from d_objs,
		// since a stream can be used only once.
		boolean noMatch = !isEmpty() && d_objs.get().noneMatch(getFilter());
		d_text.setBackground(noMatch ? NO_MATCH_BG : UIManager.getColor("TextField.background"));
		fireEvent(FILTER_CHANGED);
	}

	public String getText() {
		return d_text.getText();
	}

	public void setText(String text) {
		d_text.setText(text);
	}

	/** Whether no search text is typed (then every object matches). */
	public boolean isEmpty() {
		return d_text.getText().trim().isEmpty();
	}

	public void clear() {
		d_text.setText("");
	}

	/** The objects whose text contains every typed word. */
	public Predicate<T> getFilter() {
		// Locale.ROOT keeps case folding independent of the user's locale. "  Stair  2 " gives the
		// words "stair" and "2", which both "Stair 2 North" and "2nd stair" contain.
		String text = d_text.getText().trim().toLowerCase(Locale.ROOT);
		if (text.isEmpty())
			return Predicates.alwaysTrue();
		String[] words = text.split("\\s+");
		return obj -> {
			String s = d_format.apply(obj);
			// An object with no text never matches once words are typed.
			if (s == null)
				return false;
			s = s.toLowerCase(Locale.ROOT);
			for (String w : words)
				if (!s.contains(w))
					return false;
			return true;
		};
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The panel does not pass enabling on to its children, so they are set here.
		super.setEnabled(enabled);
		d_text.setEnabled(enabled);
		d_clearBtn.setEnabled(enabled);
	}

	@Override
	public void addObserver(IObserver observer) {
		// Held strongly unless asked otherwise.
		addObserver(observer, false);
	}

	/** @param weak hold the observer weakly, so that this field does not keep it alive */
	public void addObserver(IObserver observer, boolean weak) {
		d_observers.add(observer, weak);
	}

	@Override
	public void removeObserver(IObserver observer) {
		d_observers.remove(observer);
	}

	private void fireEvent(Object evt) {
		d_observers.fire(this, evt);
	}
}
