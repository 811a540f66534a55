/*
 * Edits a set of tags typed as a space-separated list, with StringTagsUtil doing the parsing and
 * formatting. Two formatters are built from the flags: one for editing and one for display, where
 * a null value appears as a localized "<mixed>" marker. Changing the empty or null rule rebuilds
 * the formatter factory from the current flags plus the predefined-tag settings fixed at
 * construction.
 */
package merlin.gui;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.guiFormattedFld;

public class TagsField extends ValueField<Set<String>>
{
    private static final long serialVersionUID = 1L;
    /**
     * The defaults allow an empty set and reject null, and the factory built in the constructor
     * uses the same settings.
     */
    private boolean d_emptyAllowed = true;
    private boolean d_nullAllowed = false;
    private final boolean d_allowPredef;
    private final Set<String> d_predefTags;

    public TagsField()
    {
        this(false);
    }

    public TagsField(boolean allowPredef)
    {
        this(allowPredef, StringTagsUtil.getDefaultPredefTags());
    }

    public TagsField(boolean allowPredef, Set<String> predefTags)
    {
        // The initial factory is built with allowEmpty true and allowNull false to match the field
        // defaults, and the starting value is an empty set.
        super(getFormatterFactory(true, false, allowPredef, predefTags),
                Collections.<String>emptySet());
        d_allowPredef = allowPredef;
        d_predefTags = predefTags;
        setToolTipText(Intl.intl("Enter a space-separated list of tags."));
        setColumns(20);
        setAccurateValidate(true);
    }

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
    }

    public void setEmptyAllowed(boolean allowed)
    {
        // Returns early when the value is unchanged, which avoids replacing the formatter factory
        // for nothing.
        if (d_emptyAllowed == allowed)
            return;
        d_emptyAllowed = allowed;
        updateFormatterFactory();
    }

    @Override
    public void setNullAllowed(boolean allowed)
    {
        // Returns early when the value is unchanged; otherwise the factory is rebuilt so null
        // handling follows the new flag.
        if (allowed == d_nullAllowed)
            return;
        d_nullAllowed = allowed;
        updateFormatterFactory();
    }

    private void updateFormatterFactory()
    {
        setFormatterFactory(getFormatterFactory(d_emptyAllowed, d_nullAllowed, d_allowPredef,
                d_predefTags));
    }

    public boolean getNullAllowed()
    {
        return d_nullAllowed;
    }

    /**
     * DefaultFormatterFactory uses the first formatter while editing and the second while
     * displaying, so only the display one maps null to the "<mixed>" marker.
     */
    private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty,
            boolean allowNull, boolean allowPredef, Set<String> predefTags)
    {
        TagFormat editFormat = new TagFormat(allowPredef, allowEmpty, false, predefTags);
        TagFormatter defFormatter = new TagFormatter(editFormat, allowNull);
        TagFormat displayFormat = new TagFormat(allowPredef, allowEmpty, true, predefTags);
        TagFormatter displayFormatter = new TagFormatter(displayFormat, allowNull);
        return new DefaultFormatterFactory(defFormatter, displayFormatter);
    }

    private static class TagFormat extends AFormat<Set<String>>
    {
        private static final long serialVersionUID = 1L;
        private static final String s_mixed = Intl.intl("<mixed>");
        private final boolean d_allowPredefs;
        private final Set<String> d_predefTags;
        private final boolean d_display;
        private final boolean d_allowEmpty;

        private TagFormat(boolean allowPredefs, boolean allowEmpty, boolean display,
                Set<String> predefTags)
        {
            d_allowPredefs = allowPredefs;
            d_display = display;
            d_allowEmpty = allowEmpty;
            d_predefTags = predefTags;
        }

        /**
         * LinkedHashMap keeps aliases in the order they were inserted.
         */
        protected Map<String, Set<String>> newAliasMap()
        {
            return new LinkedHashMap<String, Set<String>>();
        }

        @Override
        protected Set<String> parse(String text) throws ParseException
        {
            // Only in display mode does the "<mixed>" text map back to null, so the marker shown
            // for null can be read back; in edit mode it is parsed like any other text.
            if (d_display && text.equals(s_mixed))
                return null;

            return StringTagsUtil.parse(text, d_allowEmpty, d_allowPredefs, d_predefTags);
        }

        @Override
        protected String toString(Set<String> val)
        {
            // Null shows as "<mixed>" when displaying and as empty text when editing.
            if (val == null)
            {
                if (d_display)
                    return s_mixed;
                else
                    return "";
            } else
                return StringTagsUtil.format(val);
        }

    }

    private static class TagFormatter extends guiFormattedFld.Formatter<Set<String>>
    {
        private static final long serialVersionUID = 1L;
        private final TagFormat d_tagFormat;

        public TagFormatter(TagFormat format, boolean allowNull)
        {
            super(format, allowNull);
            d_tagFormat = format;
        }

        @Override
        public void validateValue(Set<String> value) throws ParseException
        {
            // Checks a non-null set by formatting it and parsing the result again, so any set that
            // the format's parse rules reject fails here with a ParseException.
            super.validateValue(value);
            if (value != null)
                d_tagFormat.parse(d_tagFormat.format(value));
        }

    }

}
