/*
 * Defines a property that carries display metadata (group, name and description), an optional
 * editor factory, and functions that clone and format its values. The two shorter constructors
 * pass an empty group name, and the first one also passes no editor supplier. Both delegate to the
 * full constructor, which passes the key and default value to Prop and stores the rest. The
 * INamedProp methods then return these fields, falling back to the interface default only for
 * formatting.
 */
package merlin.data.property;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import thunderheadeng.util.IPropertySet;

public class DetailedProp<T> extends IPropertySet.Prop<T> implements INamedProp<T> {
    public final String groupName;
    public final String name;
    public final String desc;
    public final ValEditorSupplier<T> valEditorSupplier;
    public final Function<T, String> formatValue;
    public final UnaryOperator<T> cloneValue;

    public DetailedProp(Object key, String name, String desc, T defVal, UnaryOperator<T> cloneValue,
            Function<T, String> formatValue) {
        // With a null editor supplier, INamedProp.newValueEditor returns an empty Optional, so
        // this property offers no editor.
        this(key, "", name, desc, defVal, null, cloneValue, formatValue);
    }

    public DetailedProp(Object key, String name, String desc, T defVal, ValEditorSupplier<T> valEditorSupplier,
            UnaryOperator<T> cloneValue, Function<T, String> formatValue) {
        this(key, "", name, desc, defVal, valEditorSupplier, cloneValue, formatValue);
    }

    public DetailedProp(Object key, String groupName, String name, String desc, T defVal,
            ValEditorSupplier<T> valEditorSupplier, UnaryOperator<T> cloneValue, Function<T, String> formatValue) {
        super(key, defVal);
        this.groupName = groupName;
        this.name = name;
        this.desc = desc;
        this.valEditorSupplier = valEditorSupplier;
        this.formatValue = formatValue;
        this.cloneValue = cloneValue;
    }

    @Override
    public String formatValue(T value) {
        // A null formatter falls back to the interface default: toString, or the localized
        // "<undefined>" for a null value.
        return formatValue != null ? formatValue.apply(value) : INamedProp.super.formatValue(value);
    }

    @Override
    public T cloneValue(T value) {
        // The clone function is a precondition: every value copy goes through it, and it is
        // applied without a null check.
        return cloneValue.apply(value);
    }

    @Override
    public String getGroupDisplayName() {
        return groupName;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getDisplayDesc() {
        return desc;
    }

    @Override
    public ValEditorSupplier<T> getValEditorSupplier() {
        return valEditorSupplier;
    }
}
