/*
 * Gives a property its display names and description, an optional value editor, and ways to format
 * and clone values. newValueEditor turns a missing editor supplier into an empty result.
 */
package merlin.data.property;

import java.util.Optional;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.gui.value.IValEditor;

public interface INamedProp<T> {
    public String getGroupDisplayName();

    public String getDisplayName();

    public String getDisplayDesc();

    public ValEditorSupplier<T> getValEditorSupplier();

    default Optional<IValEditor<T>> newValueEditor(MerlinData md, boolean inline) {
        ValEditorSupplier<T> supplier = getValEditorSupplier();

        if (supplier == null)
            return Optional.empty();

        // The supplier must return a non-null editor, because Optional.of rejects null.
        return Optional.of(supplier.get(md, inline));
    }

    default String formatValue(T value) {
        return value != null ? value.toString() : Intl.intl("<undefined>");
    }

    public T cloneValue(T value);

    public interface ValEditorSupplier<T> {
        public IValEditor<T> get(MerlinData md, boolean inline);
    }
}
