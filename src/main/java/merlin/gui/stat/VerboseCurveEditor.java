/*
 * Builds a chooser over kinds of curve: getEntries assembles the list of choices that the
 * constructors hand to MultiValEditor. Bit flags decide which kinds appear. The inline flag
 * decides whether the uniform, normal and log-normal editors are embedded directly or reached
 * through a button that opens a dialog. Each entry also carries a converter that turns the current
 * curve into that kind through CurveUtil, in the given unit.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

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
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

public class VerboseCurveEditor extends MultiValEditor<ICurve> {

	private static final long serialVersionUID = -6412345981723113656L;

	/**
	 * The flags are distinct powers of two, so they can be summed into one options mask.
	 */
	public static final int OPT_CONSTANT	= 1;
	public static final int OPT_UNIFORM 	= 2;
	public static final int OPT_NORM 		= 4;
	public static final int OPT_LOGNORM 	= 8;
	public static final int OPT_DISABLED 	= 16;
	public static final int OPT_AUTO 		= 32;
	/**
	 * The sum is 15, covering constant, uniform, normal and log-normal. Disabled (16) and
	 * automatic (32) must be added explicitly; for example OPT_ALL + OPT_AUTO = 47.
	 */
	public static final int OPT_ALL			= OPT_CONSTANT+OPT_NORM+OPT_UNIFORM+OPT_LOGNORM;

	public static Collection<Entry<ICurve, ? extends ICurve>> getEntries(final int unit, final int options, boolean inline, final UnitDoubleVR range) {
		List<Entry<ICurve, ? extends ICurve>> entries = new ArrayList<>();

		// True only when every bit of i is set in options. With options 15, testing OPT_DISABLED
		// gives 16 & 15 = 0, which is not 16, so that entry is left out.
		IntPredicate opt = i -> ((i & options) == i);

		// Entries go into the list in a fixed order: disabled, automatic, constant, uniform,
		// normal, log-normal.
		if( opt.test(OPT_DISABLED) ) {
			final IValEditor<DisabledCurve> noneEditor = new DisabledCurveEditor(SIUS.unit(unit));
			final BooleanSupplier noneFunc = () -> true;
			entries.add( new Entry<>(Intl.intl("<disabled>"),  //$NON-NLS-1$
					"",  //$NON-NLS-1$
					noneEditor, 
					c -> (c != null),
					noneFunc, 
					c -> new DisabledCurve(SIUS.unit(unit))) );
		}
		if( opt.test(OPT_AUTO) ) {
			final IValEditor<AutoCurve> noneEditor = new AutoCurveEditor(SIUS.unit(unit));
			final BooleanSupplier noneFunc = () -> true;
			entries.add( new Entry<>(Intl.intl("<automatic>"),  //$NON-NLS-1$
					"",  //$NON-NLS-1$
					noneEditor, 
					c -> (c != null),
					noneFunc, 
					c -> new AutoCurve(SIUS.unit(unit))) );
		}
		
		
		// The constant editor is built whatever the options are, but it only goes into an entry
		// when OPT_CONSTANT is set.
		final ConstantEditor constEditor = new ConstantEditor(unit,range);
		if( opt.test(OPT_CONSTANT) ) {
			entries.add( new Entry<>(Intl.intl("Constant"),  //$NON-NLS-1$
					Intl.intl("Enter a constant value."),  //$NON-NLS-1$
					constEditor, 
					c -> (c != null),
					()->true, 
					c -> CurveUtil.toConstantCurve((IDistributedVal) c,unit)) );
		}
		

		// These default suppliers just return true. In dialog mode they are replaced by suppliers
		// that open the matching dialog and return the result of its editValue.
		BooleanSupplier normFunc = () -> true;
		BooleanSupplier uniformFunc = () -> true;
		BooleanSupplier logNormFunc = () -> true;
		
		IValEditor<StdNormCurve> normEditor;
		IValEditor<UniformCurve> uniformEditor;
		IValEditor<LogNormCurve> logNormEditor;
		if( inline ) {
			normEditor = new NormEditor(unit,range);
			uniformEditor = new UniformEditor(unit,range);
			logNormEditor = new LogNormEditor(unit,range);
		} else {
			// Each dialog editor receives a supplier that builds the matching inline editor with
			// the same unit and range, along with the title for the dialog.
			DlgCurveEditor<StdNormCurve> dlgStdNormEditor = new DlgCurveEditor<>(StdNormCurve.class, 
					()->new NormEditor(unit,range),
					Intl.intl("Normal Distribution"));
			DlgCurveEditor<UniformCurve> dlgUniformEditor = new DlgCurveEditor<>(UniformCurve.class, 
					()->new UniformEditor(unit,range),
					Intl.intl("Uniform Distribution"));
			DlgCurveEditor<LogNormCurve> dlgLogNormEditor = new DlgCurveEditor<>(LogNormCurve.class, 
					()->new LogNormEditor(unit,range),
					Intl.intl("Log Normal Distribution"));
			
			normFunc = () -> dlgStdNormEditor.editValue();
			uniformFunc = () -> dlgUniformEditor.editValue();
			logNormFunc = () -> dlgLogNormEditor.editValue();
			normEditor = dlgStdNormEditor;
			uniformEditor = dlgUniformEditor;
			logNormEditor = dlgLogNormEditor;
		}
		
		if( opt.test(OPT_UNIFORM) ) {
			entries.add( new Entry<>(Intl.intl("Uniform"),  //$NON-NLS-1$
					Intl.intl("Enter a uniform distribution."),  //$NON-NLS-1$
					uniformEditor, 
					c -> (c != null),
					uniformFunc, 
					c -> CurveUtil.toUniformCurve((IDistributedVal) c,unit)) );
		}
		
		if( opt.test(OPT_NORM) ) {
			entries.add( new Entry<>(Intl.intl("Normal"),  //$NON-NLS-1$
					Intl.intl("Enter a normal distribution."),  //$NON-NLS-1$
					normEditor, 
					c -> (c != null),
					normFunc, 
					c -> CurveUtil.toStdNormCurve((IDistributedVal) c,unit)) );
		}
		
		if( opt.test(OPT_LOGNORM) ) {
			entries.add( new Entry<>(Intl.intl("Log-normal"),  //$NON-NLS-1$
					Intl.intl("Enter a log normal distribution."),  //$NON-NLS-1$
					logNormEditor, 
					c -> (c != null),
					logNormFunc, 
					c -> CurveUtil.toLogNormCurve((IDistributedVal) c,unit)) );
		}
		return entries;
	}

	public VerboseCurveEditor(int unit, boolean inline) {
		this(unit,inline,UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
	}
	
	public VerboseCurveEditor(final int unit, boolean inline, UnitDoubleVR range) {
		this(unit,inline,OPT_ALL,range);
	}
	
	public VerboseCurveEditor(final int unit, boolean inline, int options) {
		this(unit,inline,options,UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
	}
	
	public VerboseCurveEditor(final int unit, boolean inline, int options, UnitDoubleVR range) {
		// getEntries runs inside the super call, before the instance exists, which is why it is
		// static and takes everything as parameters.
		super(ICurve.class, getEntries(unit,options,inline, range), false);
	}

	/**
	 * Shows a curve as a button, in popup mode, whose label text comes from guiCurveUtil.format;
	 * the editor supplier and the description pass straight through to PopupValEditor.
	 */
	private static class DlgCurveEditor<T extends ICurve> extends PopupValEditor<T> {

		private static final long serialVersionUID = 5537386820022245425L;
		
		public DlgCurveEditor(Class<T> type, Supplier<? extends IValEditor<T>> editor, String desc) {
			super(PopupValEditor.Mode.BUTTON, type, desc, editor, 
					c -> (guiCurveUtil.format((IDistributedVal) c)));
		}
	}


};
