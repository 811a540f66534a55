/*
 * Wraps a TagsField so it can serve as a value editor for a set of tag strings, passing value
 * access, layout and commit listeners straight to the field; both constructors leave the field
 * accepting null.
 */
package merlin.gui;

import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.IValEditor;

public class TagsEditor implements IValEditor<Set<String>>
{
    private final TagsField d_tags;

    public TagsEditor(boolean emptyAllowed)
    {
        // The new field uses the no-argument TagsField constructor, so predefined tags are not
        // allowed; only the empty-set rule is set from the argument.
        this(newTagsField(emptyAllowed));
    }

    public TagsEditor(TagsField field)
    {
        d_tags = field;
        // Null is enabled even on a caller's field, which rebuilds its formatters when the flag
        // changes.
        d_tags.setNullAllowed(true);
    }

    private static TagsField newTagsField(boolean emptyAllowed)
    {
        TagsField tags = new TagsField();
        tags.setEmptyAllowed(emptyAllowed);
        return tags;
    }

    @Override
    public Class<Set<String>> getType()
    {
        // Set.class is a raw Class, so a double unchecked cast is needed to present it as
        // Class<Set<String>>.
        return (Class<Set<String>>) (Class) Set.class;
    }

    @Override
    public Set<String> getValue()
    {
        return (Set<String>) d_tags.getValue();
    }

    @Override
    public void setValue(Set<String> value)
    {
        d_tags.setTypedValue(value);
    }

    @Override
    public JComponent getComponent()
    {
        return d_tags;
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(d_tags);
    }

    @Override
    public void addValueListener(PropertyChangeListener listener)
    {
        // Listeners hear only committed values, because they are registered as the field's commit
        // listeners.
        d_tags.addValueCommitListener(listener);
    }

    @Override
    public void removeValueListener(PropertyChangeListener listener)
    {
        d_tags.removeValueCommitListener(listener);
    }

    @Override
    public PropertyChangeListener[] getValueListeners()
    {
        return d_tags.getValueCommitListeners();
    }
}
