// Small working replacement of the old JScience class org.jscience.physics.units.NonSI, written from its callers.
package org.jscience.physics.units;

/** The non-SI units the program uses, defined from the SI ones. */
public final class NonSI {
    private NonSI() {
    }

    public static final Unit PERCENT = Unit.ONE.times(0.01).withSymbol("%");
    public static final Unit INCH = SI.METER.times(0.0254).withSymbol("in");
    public static final Unit FOOT = SI.METER.times(0.3048).withSymbol("ft");
    public static final Unit MINUTE = SI.SECOND.times(60).withSymbol("min");
    public static final Unit HOUR = SI.SECOND.times(3600).withSymbol("h");
    public static final Unit DEGREE_ANGLE = SI.RADIAN.times(Math.PI / 180).withSymbol("°");
}
