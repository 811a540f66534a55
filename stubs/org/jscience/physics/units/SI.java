// Small working replacement of the old JScience class org.jscience.physics.units.SI, written from its callers.
package org.jscience.physics.units;

/** The SI units the program uses, and the SI prefixes. */
public final class SI {
    private SI() {
    }

    public static final Unit METER = Unit.base("m");
    public static final Unit SECOND = Unit.base("s");
    public static final Unit RADIAN = Unit.ONE.alternate("rad");

    private static Unit prefix(Unit unit, double factor, String prefix) {
        String sym = unit.toString();
        return unit.times(factor).withSymbol(sym.matches("[A-Za-z]+") ? prefix + sym : prefix + "(" + sym + ")");
    }

    public static Unit KILO(Unit unit) {
        return prefix(unit, 1e3, "k");
    }

    public static Unit CENTI(Unit unit) {
        return prefix(unit, 1e-2, "c");
    }

    public static Unit MILLI(Unit unit) {
        return prefix(unit, 1e-3, "m");
    }
}
