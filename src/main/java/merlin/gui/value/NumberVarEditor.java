package merlin.gui.value;

import java.util.Collections;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

/**
 * An imlementation of {@code IVariantEditor} for a variant that contains a
 * {@code Number}.
 *
 * @param <T> The class of the contained number.
 */
public class NumberVarEditor<T extends Number> implements IVariantEditor<T> {

    /**
     * The class of the values managed by this editor.
     */
    private final Class<T> d_type;

    /**
     * The prototype {@code ValueField} handed to the editor panels and used
     * for formatting.
     */
    private final ValueField<T> d_protoField;

    /**
     * Create a {@code NumberVarEditor} instance from the given data source.
     *
     * @param type The class of the values managed by this editor.
     * @param protoField A prototype {@code ValueField} used for formatting and
     * for building the editor panels.
     */
    public NumberVarEditor(Class<T> type, ValueField<T> protoField) {
        d_type = type;
        d_protoField = protoField;
        // The prototype formatter is switched to accept null so that an empty field can format and
        // parse without failing.
        getFormatter().setNullAllowed(true);
    }

    /**
     * Shortcut method that fetches a properly-cast formatter from the prototype
     * field.
     */
    private guiFormattedFld.Formatter<T> getFormatter() {
        return (guiFormattedFld.Formatter<T>) d_protoField.getFormatter();
    }

    @Override
    public String describe(IVariant<T> variant) {
        guiFormattedFld.Formatter<T> format = getFormatter();
        // Only constant and discrete variants are described; any other kind of variant, and null,
        // yields an empty string.
        if (variant instanceof ConstVariant)
            return String.format(Intl.intl("Always %s"),
                    format.valueToString(((ConstVariant<T>) variant).value));
        else if (variant instanceof DiscreteVariant)
            return String.format(Intl.intl("t(0) = %s, ..."),
                    format.valueToString(
                            ((DiscreteVariant<T>) variant).initVal));
        return "";
    }

    @Override
    public guiPanel getEditorPanel(IUnitSrc timeUnit) {
        return DefaultVarEditorPnl.newPnl(timeUnit, d_type, d_protoField,
                Collections.emptyList());
    }

    @Override
    public void load(guiPanel editorPanel, IVariant<T> variant) {
        // The panel must be one made by getEditorPanel, since it is cast to DefaultVarEditorPnl
        // without a check.
        DefaultVarEditorPnl<T> epnl = (DefaultVarEditorPnl<T>) editorPanel;
        epnl.load(variant);
    }

    @Override
    public IVariant<T> save(guiPanel editorPanel) {
        // As in load, the cast assumes the panel came from getEditorPanel.
        DefaultVarEditorPnl<T> epnl = (DefaultVarEditorPnl<T>) editorPanel;
        return epnl.save();
    }

}
