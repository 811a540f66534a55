// Small replacement of the vendor class thunderheadeng.gui.guiFormattedFld, written from its callers.
package thunderheadeng.gui;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;

import thunderheadeng.gui.format.AFormat;

/**
 * Text field for a typed value, read and shown through {@link Formatter}s built on an
 * {@link AFormat}. The value is committed on Enter, when the focus leaves or when the text is
 * checked; listeners of {@link #VAL_CHANGE} hear every change of the value, listeners of
 * {@link #VAL_COMMIT} hear the user's commits. The user's typing and commits set the modified
 * flag.
 */
public class guiFormattedFld<T> extends guiField implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    /** Property of the events sent when the value changes. */
    public static final String VAL_CHANGE = "valChange";
    /** Property of the events sent when the user commits a value. */
    public static final String VAL_COMMIT = "valCommit";

    private final PropertyChangeSupport d_valSupport = new PropertyChangeSupport(this);
    private boolean d_modified = false;
    private boolean d_settingValue = false;
    private boolean d_accurateValidate = false;
    private boolean d_requestFocusOnFail = true;

    public guiFormattedFld(AbstractFormatterFactory factory, T value) {
        super(factory);
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        setValue(value);
        addPropertyChangeListener("value", e -> {
            if (!d_settingValue && !Objects.equals(e.getOldValue(), e.getNewValue())) {
                d_modified = true;
                d_valSupport.firePropertyChange(VAL_CHANGE, e.getOldValue(), e.getNewValue());
                d_valSupport.firePropertyChange(VAL_COMMIT, e.getOldValue(), e.getNewValue());
            }
            markValid(true);
        });
        getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { edited(); }
            @Override public void removeUpdate(DocumentEvent e) { edited(); }
            @Override public void changedUpdate(DocumentEvent e) { edited(); }
        });
    }

    /** The user's typing sets the modified flag; text shown by a formatter does not. */
    private void edited() {
        if (!d_settingValue)
            d_modified = true;
        checkText();
    }

    /** A formatter installed (on a value set from code, a focus change) writes the value's text. */
    @Override
    protected void setFormatter(AbstractFormatter format) {
        boolean setting = d_settingValue;
        d_settingValue = true;
        try {
            super.setFormatter(format);
        } finally {
            d_settingValue = setting;
        }
    }

    /** Sets the value from code: the listeners of {@link #VAL_CHANGE} hear it, the modified flag stays. */
    @Override
    public void setValue(Object value) {
        Object old = getValue();
        d_settingValue = true;
        try {
            super.setValue(value);
        } finally {
            d_settingValue = false;
        }
        markValid(true);
        if (d_valSupport != null && !Objects.equals(old, value))
            d_valSupport.firePropertyChange(VAL_CHANGE, old, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) super.getValue();
    }

    public void setTypedValue(T value) {
        setValue(value);
    }

    /** The format of the formatter in use. */
    public AFormat<T> getFormat() {
        Formatter<T> f = getTypedFormatter();
        return f == null ? null : f.getFormat();
    }

    @SuppressWarnings("unchecked")
    private Formatter<T> getTypedFormatter() {
        AbstractFormatter f = getFormatter();
        if (f instanceof Formatter)
            return (Formatter<T>) f;
        for (Formatter<T> g : allFormatters())
            return g;
        return null;
    }

    /** All the distinct formatters of the field's factory. */
    @SuppressWarnings("unchecked")
    protected Set<Formatter<T>> allFormatters() {
        Set<Formatter<T>> all = new LinkedHashSet<>();
        AbstractFormatterFactory fac = getFormatterFactory();
        if (fac instanceof DefaultFormatterFactory) {
            DefaultFormatterFactory d = (DefaultFormatterFactory) fac;
            for (AbstractFormatter f : new AbstractFormatter[] { d.getDefaultFormatter(), d.getDisplayFormatter(),
                    d.getEditFormatter(), d.getNullFormatter() })
                if (f instanceof Formatter)
                    all.add((Formatter<T>) f);
        }
        if (getFormatter() instanceof Formatter)
            all.add((Formatter<T>) getFormatter());
        return all;
    }

    /** Makes the given texts stand for value (the first one is shown for it). */
    public void alias(T value, String... texts) {
        Set<AFormat<T>> done = new LinkedHashSet<>();
        for (Formatter<T> f : allFormatters())
            if (done.add(f.getFormat()))
                f.getFormat().alias(value, texts);
        refreshText();
    }

    public void aliasValue(T value, String... texts) {
        alias(value, texts);
    }

    public void addSpecialValue(String text, T value) {
        alias(value, text);
    }

    public void removeSpecialValue(String text) {
        Set<AFormat<T>> done = new LinkedHashSet<>();
        for (Formatter<T> f : allFormatters())
            if (done.add(f.getFormat()))
                f.getFormat().removeAlias(text);
    }

    /** An empty field reads as null. */
    public void setEmptyAllowed(boolean allowed) {
        setNullAllowed(allowed);
    }

    public void setNullAllowed(boolean allowed) {
        for (Formatter<T> f : allFormatters())
            f.setNullAllowed(allowed);
    }

    /** Only values accepted by filter can be entered; its toString() tells what is wrong. */
    public void setFilter(Predicate<? super T> filter) {
        for (Formatter<T> f : allFormatters())
            f.setFilter(filter);
    }

    /** Checks the text while it is typed and marks it when it is invalid. */
    public void setAccurateValidate(boolean accurate) {
        d_accurateValidate = accurate;
        checkText();
    }

    public void setRequestFocusOnFailedValidate(boolean request) {
        d_requestFocusOnFail = request;
    }

    private void refreshText() {
        Object v = getValue();
        d_settingValue = true;
        try {
            super.setValue(null);
            super.setValue(v);
        } finally {
            d_settingValue = false;
        }
    }

    private void checkText() {
        if (!d_accurateValidate || d_settingValue)
            return;
        SwingUtilities.invokeLater(() -> {
            Formatter<T> f = getTypedFormatter();
            if (f == null)
                return;
            try {
                f.stringToValue(getText());
                markValid(true);
            } catch (ParseException e) {
                markValid(false);
            }
        });
    }

    private void markValid(boolean valid) {
        setForeground(valid ? UIManager.getColor("FormattedTextField.foreground") : Color.RED);
    }

    /**
     * Checks the text. The valid text is committed as the value (the text stays as typed, so a
     * check while the user types reads it); with showWarn an invalid text is reported to the
     * user. A disabled field (a choice not taken) is not checked.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!isEnabled())
            return true;
        Formatter<T> f = getTypedFormatter();
        try {
            // a value's own display (such as a path shown by its file name alone) is not read back
            if (f != null && (getValue() == null || getFormatter() == null
                    || !getText().equals(getFormatter().valueToString(getValue()))))
                f.stringToValue(getText());
            // a text the user did not edit (the value's own display) is not committed: its
            // rounding would change the value
            if (isEditValid() && getFormatter() != null
                    && !getText().equals(getFormatter().valueToString(getValue())))
                commitEdit();
            return true;
        } catch (ParseException e) {
            markValid(false);
            if (showWarn) {
                if (d_requestFocusOnFail)
                    requestFocusInWindow();
                guiDialog.showInvalidEntryMessage(this, e.getMessage());
            }
            return false;
        }
    }

    public void addValueListener(String property, PropertyChangeListener l) {
        d_valSupport.addPropertyChangeListener(property, l);
    }

    public void removeValueListener(String property, PropertyChangeListener l) {
        d_valSupport.removePropertyChangeListener(property, l);
    }

    public void addValueListener(PropertyChangeListener l) {
        addValueListener(VAL_CHANGE, l);
    }

    public void removeValueListener(PropertyChangeListener l) {
        removeValueListener(VAL_CHANGE, l);
    }

    public PropertyChangeListener[] getValueListeners() {
        return d_valSupport.getPropertyChangeListeners(VAL_CHANGE);
    }

    public void addValueChangeListener(PropertyChangeListener l) {
        addValueListener(VAL_CHANGE, l);
    }

    public void addValueCommitListener(PropertyChangeListener l) {
        addValueListener(VAL_COMMIT, l);
    }

    public void removeValueCommitListener(PropertyChangeListener l) {
        removeValueListener(VAL_COMMIT, l);
    }

    public PropertyChangeListener[] getValueCommitListeners() {
        return d_valSupport.getPropertyChangeListeners(VAL_COMMIT);
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    /** Sets where the caret goes when new text is installed: (field, old length, old caret position). */
    @FunctionalInterface
    public interface ICursorInstaller {
        void install(Object field, Object oldLength, Object oldPosition);
    }

    /**
     * Formatter that reads and writes values through an {@link AFormat}, rejecting null (unless
     * allowed) and values that the filter refuses.
     */
    public static class Formatter<T> extends JFormattedTextField.AbstractFormatter {
        private static final long serialVersionUID = 1L;

        private final AFormat<T> d_format;
        private boolean d_nullAllowed;
        private Predicate<? super T> d_filter = null;
        private ICursorInstaller d_cursorInstaller = null;

        public Formatter(AFormat<T> format) {
            this(format, false);
        }

        public Formatter(AFormat<T> format, boolean allowNull) {
            d_format = format;
            d_nullAllowed = allowNull;
        }

        public AFormat<T> getFormat() {
            return d_format;
        }

        public void setNullAllowed(boolean allowed) {
            d_nullAllowed = allowed;
        }

        public void setFilter(Predicate<? super T> filter) {
            d_filter = filter;
        }

        public void setCursorInstallPosition(ICursorInstaller installer) {
            d_cursorInstaller = installer;
        }

        @Override
        public T stringToValue(String text) throws ParseException {
            if (text == null)
                text = "";
            T v;
            if (text.trim().isEmpty() && !d_format.hasAlias(text) && d_nullAllowed)
                v = null;
            else
                v = d_format.parseValue(text);
            validateValue(v);
            return v;
        }

        /** Throws when value may not be entered. */
        public void validateValue(T value) throws ParseException {
            if (value == null) {
                if (!d_nullAllowed && !d_format.isAliased(null))
                    throw new ParseException("A value must be specified.", 0);
                return;
            }
            if (d_filter != null && !d_filter.test(value))
                throw new ParseException(String.valueOf(d_filter), 0);
        }

        @Override
        @SuppressWarnings("unchecked")
        public String valueToString(Object value) {
            return d_format.formatValue((T) value);
        }

        @Override
        public void install(JFormattedTextField ftf) {
            int oldLength = ftf == null ? 0 : ftf.getDocument().getLength();
            int oldPos = ftf == null ? 0 : ftf.getCaretPosition();
            super.install(ftf);
            if (ftf != null && d_cursorInstaller != null)
                d_cursorInstaller.install(ftf, oldLength, oldPos);
        }
    }
}
