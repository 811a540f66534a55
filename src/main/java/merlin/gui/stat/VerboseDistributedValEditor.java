/*
 * Builds an editor for a distributed UnitDouble value. The user picks a kind of curve (disabled,
 * automatic, constant, uniform, normal, log-normal or discrete) and then edits that curve.
 * getEntries makes one Entry for each kind the class predicate accepts. Each Entry pairs a label,
 * a description, an editor, a selection callback and a CurveUtil converter that turns the current
 * curve into that kind. Every constructor chains into the predicate-taking one, which passes the
 * entries to MultiValEditor. With inline false, the four distribution editors are wrapped in
 * button popups, and choosing one of those kinds runs the popup's editValue.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.stat.AutoCurve;
import merlin.data.stat.CurveUtil;
import merlin.data.stat.DisabledCurve;
import merlin.gui.value.AutoCurveEditor;
import merlin.gui.value.DisabledCurveEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

public class VerboseDistributedValEditor extends MultiValEditor<IDistributedVal<UnitDouble>> {
	private static final long serialVersionUID = -2729712180348926416L;

	// class token used to test whether discrete (urn) distributions are allowed
	private static interface UnitDoubleUrn extends IUrn<UnitDouble> {}

	/**
	 * Each constant stands for one curve kind; typeTest accepts the curve class of that kind, and
	 * placeholder is true only for DISABLED and AUTO.
	 */
	public static enum Type {
		DISABLED(true, t->t == DisabledCurve.class),
		AUTO(true, t->t == AutoCurve.class),
		CONSTANT(false, t->t == ConstantCurve.class),
		UNIFORM(false, t->t == UniformCurve.class),
		NORM(false, t->t == StdNormCurve.class),
		LOGNORM(false, t->t == LogNormCurve.class),
		/**
		 * Unlike the others this accepts any class assignable to IUrn, not one exact class, so the
		 * UnitDoubleUrn token used in getEntries passes it.
		 */
		DISCRETE(false, t->IUrn.class.isAssignableFrom(t));

		public final boolean placeholder;
		public final Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest;
		private Type(boolean placeholder, Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest) {
			this.placeholder = placeholder;
			this.typeTest = typeTest;
		}
	}
	/**
	 * Holds CONSTANT, UNIFORM, NORM, LOGNORM and DISCRETE; constructors that take no options use
	 * this set, so DISABLED and AUTO appear only when asked for.
	 */
	public static final EnumSet<Type> OPT_ALL = theUtil.filterEnum(Type.class, e->!e.placeholder);

	/**
	 * Entries come out in the fixed order of the checks below: disabled, automatic, constant,
	 * uniform, normal, log-normal, discrete. Each accepts any non-null curve and converts it in
	 * the given unit, whatever order the predicate was built in.
	 */
	public static Collection<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> getEntries(int unit,
			Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest, 
			boolean inline, UnitDoubleVR range) {
		List<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> entries = new ArrayList<>();

		// Built before the check, so it exists even when the constant kind is filtered out.
		ConstantEditor constEditor = new ConstantEditor(unit, range);
		if (typeTest.test(DisabledCurve.class)) entries.add(new Entry<>(Intl.intl("<disabled>"), "", 
				new DisabledCurveEditor(SIUS.unit(unit)), curve->curve!=null, ()->true, curve->new DisabledCurve(SIUS.unit(unit))));
		if (typeTest.test(AutoCurve.class)) entries.add(new Entry<>(Intl.intl("<automatic>"), Intl.intl("The value is determined automatically."),
				new AutoCurveEditor(SIUS.unit(unit)), curve->curve!=null, ()->true, curve->new AutoCurve(SIUS.unit(unit))));
		if (typeTest.test(ConstantCurve.class)) entries.add(new Entry<>(Intl.intl("Constant"), Intl.intl("Enter a constant value."),
				constEditor, curve->curve!=null, ()->true, curve->CurveUtil.toConstantCurve(curve, unit)));

		// Inline mode keeps these always-true callbacks; the popup branch replaces them with calls
		// that open the dialog and return its boolean result.
		BooleanSupplier normFunc = ()->true;
		BooleanSupplier uniformFunc = ()->true;
		BooleanSupplier logNormFunc = ()->true;
		BooleanSupplier discreteFunc = ()->true;

		IValEditor<StdNormCurve> normEditor;
		IValEditor<UniformCurve> uniformEditor;
		IValEditor<LogNormCurve> logNormEditor;
		IValEditor<IUrn<UnitDouble>> discreteEditor;
		if (inline) {
			// edit all distributions inline
			normEditor = new NormEditor(unit, range);
			uniformEditor = new UniformEditor(unit, range);
			logNormEditor = new LogNormEditor(unit, range);
			discreteEditor = new DiscreteCurveEditor(unit);
		} else {
			// Each popup gets a supplier of the inline editor rather than a built one, plus the
			// class and a localized dialog title.
			DlgCurveEditor<StdNormCurve> dlgStdNormEditor = new DlgCurveEditor<>(StdNormCurve.class,
					()->new NormEditor(unit, range), Intl.intl("Normal Distribution"));
			DlgCurveEditor<UniformCurve> dlgUniformEditor = new DlgCurveEditor<>(UniformCurve.class,
					()->new UniformEditor(unit, range), Intl.intl("Uniform Distribution"));
			DlgCurveEditor<LogNormCurve> dlgLogNormEditor = new DlgCurveEditor<>(LogNormCurve.class,
					()->new LogNormEditor(unit, range), Intl.intl("Log Normal Distribution"));
			// The raw IUrn.class fits the Class<? super T> parameter, where T is IUrn<UnitDouble>.
			DlgCurveEditor<IUrn<UnitDouble>> dlgDiscreteCurveEditor = new DlgCurveEditor<>(IUrn.class,
					()->new DiscreteCurveEditor(unit), Intl.intl("Discrete Distribution"));

			normFunc = ()->dlgStdNormEditor.editValue();
			uniformFunc = ()->dlgUniformEditor.editValue();
			logNormFunc = ()->dlgLogNormEditor.editValue();
			discreteFunc = ()->dlgDiscreteCurveEditor.editValue();

			// In popup mode the entry's editor is the button popup itself, so the same object both
			// shows the value and runs the callback above.
			normEditor = dlgStdNormEditor;
			uniformEditor = dlgUniformEditor;
			logNormEditor = dlgLogNormEditor;
			discreteEditor = dlgDiscreteCurveEditor;
		}

		if (typeTest.test(UniformCurve.class)) {
			entries.add(new Entry<>(Intl.intl("Uniform"), Intl.intl("Enter a uniform distribution."), uniformEditor, 
					curve->curve!=null, uniformFunc, curve->CurveUtil.toUniformCurve(curve, unit)));
		}
		if (typeTest.test(StdNormCurve.class)) {
			entries.add(new Entry<>(Intl.intl("Normal"), Intl.intl("Enter a normal distribution."), normEditor, 
					curve->curve!=null, normFunc, curve->CurveUtil.toStdNormCurve(curve, unit)));
		}
		if (typeTest.test(LogNormCurve.class)) {
			entries.add(new Entry<>(Intl.intl("Log-normal"), Intl.intl("Enter a log normal distribution."), logNormEditor, 
					curve->curve!=null, logNormFunc, curve->CurveUtil.toLogNormCurve(curve, unit)));
		}
		// Tested with the UnitDoubleUrn token; it passes only through DISCRETE's isAssignableFrom
		// test, since none of the exact-class tests match it.
		if (typeTest.test(UnitDoubleUrn.class)) {
			entries.add(new Entry<>(Intl.intl("Discrete"), Intl.intl("Enter a discrete distribution."), discreteEditor, 
					curve->curve!=null, discreteFunc, curve->CurveUtil.toDiscreteCurve(curve, unit)));
		}

		return entries;
	}

	public VerboseDistributedValEditor(int unit, boolean inline) {
		// The default range is values above 0 in the unit's SI unit, built with the flag true.
		this(unit, inline, UnitDoubleVR.above(0, SIUS.unit(unit), true));
	}
	public VerboseDistributedValEditor(int unit, boolean inline, UnitDoubleVR range) {
		this(unit, inline, OPT_ALL, range);
	}
	public VerboseDistributedValEditor(int unit, boolean inline, EnumSet<Type> options) {
		this(unit, inline, options, UnitDoubleVR.above(0, SIUS.unit(unit), true));
	}
	public VerboseDistributedValEditor(int unit, boolean inline, EnumSet<Type> options, UnitDoubleVR range) {
		this(unit, inline, getTypeTest(options), range);
	}
	public VerboseDistributedValEditor(int unit, boolean inline, Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest, 
			UnitDoubleVR range) {
		// Passes false as the last argument to MultiValEditor, together with the entries built for
		// this unit, predicate and range.
		super(IDistributedVal.class, getEntries(unit, typeTest, inline, range), false);
	}

	/**
	 * ORs the typeTest of each chosen kind. For example, {CONSTANT, UNIFORM} accepts
	 * ConstantCurve.class and UniformCurve.class and rejects every other curve class.
	 */
	public static Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> getTypeTest(EnumSet<Type> types) {
		return Predicates.or(theUtil.toArray(types.stream().map(t->t.typeTest).collect(Collectors.toList()), Predicate.class));
	}

	private static class DlgCurveEditor<T extends IDistributedVal<UnitDouble>> extends 
			PopupValEditor<T> {
		private static final long serialVersionUID = 1104839981710285898L;
		public DlgCurveEditor(Class<? super T> type, Supplier<? extends IValEditor<T>> editor, String desc) {
			// In BUTTON mode the button text is the curve formatted by guiCurveUtil.format without
			// a unit-type hint.
			super(Mode.BUTTON, type, desc, editor, curve->guiCurveUtil.format(curve));
		}
	}
}
