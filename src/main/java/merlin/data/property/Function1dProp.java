/*
 * Describes a property whose value is a one-dimensional function (IFunction1d), together with
 * everything an editor needs. That covers labelled x and y axes with unit types and value filters,
 * an optional integration range, predefined choices, axis bounds and the editor types that are
 * allowed. getValEditorSupplier builds a nullable editor from this whole descriptor and resets it
 * to defVal. formatValue prefers a predefined choice's short name when the value equals one of
 * them, and otherwise uses the function's own formatting.
 */
package merlin.data.property;

import java.awt.Component;
import java.util.EnumSet;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.value.IFunction1d;
import merlin.gui.value.Function1dEditorFactory;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

public class Function1dProp extends IPropertySet.Prop<IFunction1d> implements INamedProp<IFunction1d> {
    /**
     * One axis: desc labels values, deltaDesc labels differences (it defaults to desc), unitType
     * picks the unit, and filter says which values are accepted (all, by default).
     */
    public static class Var {
        public final String desc;
        public final String deltaDesc;
        public final int unitType;
        public final Predicate<UnitDouble> filter;

        public Var(String desc, int unitType) {
            this(desc, unitType, Filters.acceptAll());
        }

        public Var(String desc, int unitType, Predicate<UnitDouble> filter) {
            this(desc, desc, unitType, filter);
        }

        public Var(String desc, String deltaDesc, int unitType, Predicate<UnitDouble> filter) {
            this.desc = desc;
            this.deltaDesc = deltaDesc;
            this.unitType = unitType;
            this.filter = filter;
        }
    }

    /**
     * A label plus a function that computes the integration range from the model data.
     */
    public static class Integration {
        public final String desc;
        public final Function<MerlinData, UnitDouble> getRange;

        public Integration(String desc, Function<MerlinData, UnitDouble> getRange) {
            this.desc = desc;
            this.getRange = getRange;
        }
    }

    /**
     * A predefined choice. The Component-based constructor produces its function on demand and
     * leaves func null, so formatValue can never match it. The other constructor wraps a fixed
     * function and records it for matching.
     */
    public static class PredefFunction {
        public final String shortDesc;
        public final String longDesc;
        public final Function<Component, IFunction1d> getFunction;
        public final IFunction1d func;

        public PredefFunction(String shortDesc, String longDesc, Function<Component, IFunction1d> getFunction) {
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
            this.getFunction = getFunction;
            this.func = null;
        }

        public PredefFunction(String shortDesc, String longDesc, IFunction1d func) {
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
            this.getFunction = c -> func;
            this.func = func;
        }
    }

    public final String desc;
    public final String longDesc;
    public final String displayName;
    public final String groupName;
    public final Integration integration;
    public final Var x;
    public final Var y;
    /**
     * predef and bounds are not final, so they can be replaced after construction.
     */
    public PredefFunction[] predef;
    public UnitDouble[] bounds;
    public final EnumSet<Function1dEditorFactory.Type> editorTypes;

    public Function1dProp(Object key, String groupName, IFunction1d defVal, String desc, String longDesc,
            String displayName, Integration integration, Var x, Var y, EnumSet<Function1dEditorFactory.Type> editorTypes,
            PredefFunction... predef) {
        // Without explicit bounds, four null entries are supplied, leaving every bound unset.
        this(key, groupName, defVal, desc, longDesc, displayName, integration, x, y,
                new UnitDouble[] { null, null, null, null }, editorTypes, predef);
    }

    public Function1dProp(Object key, String groupName, IFunction1d defVal, String desc, String longDesc,
            String displayName, Integration integration, Var x, Var y, UnitDouble[] bounds,
            EnumSet<Function1dEditorFactory.Type> editorTypes, PredefFunction... predef) {
        super(key, defVal);
        this.desc = desc;
        this.groupName = groupName;
        this.longDesc = longDesc;
        this.displayName = displayName;
        this.integration = integration;
        this.x = x;
        this.y = y;
        this.predef = predef;
        this.bounds = bounds;
        this.editorTypes = editorTypes;
    }

    @Override
    public String getGroupDisplayName() {
        return groupName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDisplayDesc() {
        return longDesc;
    }
    
    @Override
    public IFunction1d cloneValue(IFunction1d value) {
        // Values are shared, not copied: the same instance is returned.
        return value;
    }

    @Override
    public ValEditorSupplier<IFunction1d> getValEditorSupplier() {
        // Each call creates a new editor. The MerlinData argument is ignored, and the default is
        // supplied lazily from defVal.
        return (md, inline) -> Function1dEditorFactory.nullable(this, inline, "", null, () -> defVal, editorTypes);
    }

    @Override
    public String formatValue(IFunction1d value) {
        if (value == null)
            return Intl.intl("<undefined>");

        // Only entries with a fixed func take part, compared with equals, and the first match in
        // array order wins. An empty predef array falls straight through.
        Optional<PredefFunction> pre = Stream.of(predef).filter(p -> p.func != null && p.func.equals(value))
                .findFirst();

        if (pre.isPresent())
            return pre.get().shortDesc;

        // If no predefined choice matches, the function formats itself using the display units.
        return value.format(MerlinUtil.getDisplayUnitSupplier());
    }
}
