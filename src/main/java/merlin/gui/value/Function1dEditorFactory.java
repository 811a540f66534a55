/*
 * Builds editors for one-dimensional function properties that let the user switch among ways of
 * entering a function: a constant, a table, predefined functions, per-occupant entry times or
 * scheduled intervals. Each Type constant carries a callback that adds its entries to a list.
 * getEntries runs those callbacks in the EnumSet's order, and the result is wrapped in a
 * MultiValEditor, optionally preceded by a fixed null entry. Each entry pairs an editor with a
 * filter that picks it for an existing value, an init step run when switching to it, and a
 * converter that turns the prior value into the entry's type.
 */
package merlin.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp.PredefFunction;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.gui.value.MultiValEditor.Entry;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.theUtil;

/**
 * Factory class for creating UI editor components for {@link IFunction1d} properties.
 **/
public class Function1dEditorFactory
{
	/**
	 * The first flag marks flowrate types and the second marks general ones. CONSTANT and VARYING
	 * fall in both sets, PREDEF only in the general set, and PER_OCC and SCHEDULED only in the
	 * flowrate set.
	 */
	public enum Type
	{
		CONSTANT(true, true, (prop, verbose, nullSupplier, result) ->
			{
				result.accept(getConstEntry(prop, nullSupplier));
			}),
		VARYING(true, true, (prop, verbose, nullSupplier, result) ->
			{
				// The verbose flag is inverted here, as it is for PER_OCC and SCHEDULED. A
				// non-verbose editor puts the real editor behind a popup, while a verbose one
				// shows it inline.
				result.accept(getPiecewiseEntry(prop, !verbose, nullSupplier));
			}),
		PREDEF(false, true, (prop, verbose, nullSupplier, result) ->
			{
				// Adds one entry per predefined function of the property, so this may add none or
				// several.
				getPredefEntries(prop, result);
			}),
		PER_OCC(true, false, (prop, verbose, nullSupplier, result) ->
			{
				result.accept(getPerOccEntry(prop, !verbose, nullSupplier));
			}),
		SCHEDULED(true, false, (prop, verbose, nullSupplier, result) ->
			{
				result.accept(getRandomizedFlowrateEntry(prop, !verbose, nullSupplier));
			}),
		;
		
		/** true if this type refers to the occupant flowrate **/
		public final boolean occFlowrate;
		/** true if this type is generally applicable **/
		public final boolean general;
		/** method to generate function entries **/
		public final GetEntries getEntries;
		
		private Type(boolean occFlowrate, boolean general, GetEntries getEntries)
		{
			this.occFlowrate = occFlowrate;
			this.general = general;
			this.getEntries = getEntries;
		}
	}

	/**
	 * Each Type uses this callback to push any number of entries to the result consumer instead of
	 * returning a single one.
	 */
	public interface GetEntries
	{
		void get(Function1dProp prop, boolean verbose, Supplier<IFunction1d> nullSupplier,
				Consumer<? super Entry<IFunction1d, ? extends IFunction1d>> result);
	}

	/** set of all general existing types **/
	public static final EnumSet<Type> GENERAL_TYPES = theUtil.filterEnum(Type.class,
			t -> t.general);
	/** set of all types that refer to an occupant flow rate **/
	public static final EnumSet<Type> OCC_FLOWRATE_TYPES = theUtil.filterEnum(Type.class,
			t -> t.occFlowrate);

	/** Create a new editor for 1D function properties **/
	public static IValEditor<IFunction1d> nonNullable(Function1dProp prop, boolean verbose,
		Supplier<IFunction1d> nullConverter, EnumSet<Type> types)
	{
		return new MultiValEditor<>(IFunction1d.class, getEntries(prop, verbose, nullConverter, types), false);
	}

	/** Create a new editor for 1D function properties **/
	public static IValEditor<IFunction1d> nullable(Function1dProp prop, boolean verbose, String nullName,
		String nullDesc, Supplier<IFunction1d> nullConverter, EnumSet<Type> types)
	{
		List<Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
		FixedValEditor<IFunction1d> nullEditor = new FixedValEditor<>(IFunction1d.class, null);
		// The null entry comes first and its filter matches only null, which is also the only
		// value its editor and converter produce. Switching to it therefore always yields null.
		entries.add(new Entry<>(nullName, nullDesc, nullEditor, o -> o == null, () -> true, o -> null));

		entries.addAll(getEntries(prop, verbose, nullConverter, types));
		return new MultiValEditor<>(IFunction1d.class, entries, false);
	}

	public static List<Entry<IFunction1d, ? extends IFunction1d>> getEntries(Function1dProp prop,
		boolean verbose, Supplier<IFunction1d> nullSupplier, EnumSet<Type> types)
	{
		List<Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
		for (Type type : types)
		{
			// entries::add collects entries in EnumSet iteration order, which is the enum's
			// declaration order, not the caller's insertion order.
			type.getEntries.get(prop, verbose, nullSupplier, entries::add);
		}
		return entries;
	}

	private static void getPredefEntries(Function1dProp prop,
			Consumer<? super Entry<IFunction1d, ? extends IFunction1d>> entries)
	{
		for (PredefFunction predef : prop.predef)
		{
			// The fixed editor saves the function produced now, while the filter and converter
			// call getFunction again later. Matching a loaded value therefore relies on equals
			// rather than identity.
			FixedValEditor<IFunction1d> editor = new FixedValEditor<>(IFunction1d.class, predef.getFunction.apply(null));
			Entry<IFunction1d, IFunction1d> entry= new Entry<>(predef.shortDesc, predef.longDesc, editor,
					f -> safeEquals(predef.getFunction, f), () -> true, f -> predef.getFunction.apply(null));
			entries.accept(entry);
		}
	}

	private static boolean safeEquals(Function<Component, IFunction1d> func, IFunction1d f)
	{
		// A predefined function that yields null matches only a null value; this branch avoids
		// calling equals on null.
		IFunction1d other = func.apply(null);
		if (other == null)
		{
			return f == null;
		}
		return other.equals(f);
	}

	private static Entry<IFunction1d, PiecewiseFunction1d> getPiecewiseEntry(Function1dProp prop,
			boolean popup, Supplier<IFunction1d> nullSupplier)
	{
		// The table editor is built through a supplier, so in popup mode it is created by
		// PopupValEditor rather than here.
		return getOptionalPopupEntry(prop, popup, nullSupplier, ()->new PiecewiseFunction1dEditor(prop), PiecewiseFunction1d.class,
									 Intl.intl("From Table"),
									"<html>"
										+ String.format(Intl.intl("Enter <b>%1$s</b> as a function of <b>%2$s</b>."), prop.y.desc, prop.x.desc),
									f -> f.toPiecewise(prop));
	}

	private static Entry<IFunction1d, ImpulseFunction1d> getPerOccEntry(Function1dProp prop,
			boolean popup, Supplier<IFunction1d> nullSupplier)
	{
		return getOptionalPopupEntry(prop, popup, nullSupplier, ()->new ByTimeFlowrateEditor(prop), ImpulseFunction1d.class,
				Intl.intl("By Time"),
				"<html>"
					+ String.format(Intl.intl("Enter the time at which each occupant enters the simulation.")),
				f -> f.toImpulse(prop));
	}

	private static Entry<IFunction1d, RandomizedImpulseFunction1d> getRandomizedFlowrateEntry(Function1dProp prop,
        boolean popup, Supplier<IFunction1d> nullSupplier)
	{
		return getOptionalPopupEntry(prop, popup, nullSupplier, ()->new ScheduledFlowrateEditor(prop), RandomizedImpulseFunction1d.class,
				Intl.intl("Scheduled"),
				"<html>"
					+ String.format(Intl.intl("Enter timed insertion intervals with optional random distributions.")),
				f -> f.toRandomizedImpulse(prop));
	}

	private static <T extends IFunction1d> Entry<IFunction1d, T> getOptionalPopupEntry(Function1dProp prop,
			boolean popup, Supplier<IFunction1d> nullSupplier, Supplier<? extends IValEditor<T>> popupEditor,
			Class<T> type, String label, String desc,
			Function<IFunction1d, T> convert)
	{
		BooleanSupplier edit;
		IValEditor<T> editor;
		// In popup mode the entry's editor is a PopupValEditor that displays format's summary, and
		// switching to the entry calls editValue. A false result from editValue makes
		// MultiValEditor restore the previous choice. Otherwise the editor is created at once and
		// switching always succeeds.
		if (popup)
		{
			PopupValEditor<T> popupValEditor = new PopupValEditor<>(PopupValEditor.Mode.HTML, type, prop.desc,
					popupEditor, f -> format(prop, f));
			edit = () -> popupValEditor.editValue();
			editor = popupValEditor;
		}
		else
		{
			editor = popupEditor.get();
			edit = () -> true;
		}
		return new Entry<IFunction1d, T>(label, 
				desc, editor,
			    v -> v != null, edit, f ->
				{
					// A null prior value, such as when the null or mixed entry was selected, is
					// replaced by the caller's default before conversion.
					if (f == null)
					{
						f = nullSupplier.get();
					}
					return convert.apply(f);
				});
	}

	private static Entry<IFunction1d, ConstFunction1d> getConstEntry(Function1dProp prop,
	    Supplier<IFunction1d> nullSupplier)
	{
		// Same shape as the popup entries, but always inline, and switching to it always succeeds.
		IValEditor<ConstFunction1d> editor = new ConstFunction1dEditor(prop);
		return new Entry<IFunction1d, ConstFunction1d>(Intl.intl("Constant"),
				"<html>"
						+ String.format(Intl.intl("Enter <b>%s</b> as a constant value."),
							prop.y.desc),
				editor, v -> v != null, () -> true, f ->
				{
					if (f == null)
					{
						f = nullSupplier.get();
					}
					return f.toConstant(prop);
				});
	}

	/** Format the passed function value in a nice manner for the passed property **/
	public static String format(Function1dProp prop, IFunction1d val)
	{
		// null stands for no single value and is shown as an escaped <mixed> label, because the
		// text is displayed as HTML.
		if (val == null)
		{
			return Intl.intl("&lt;mixed&gt;");
		}
		// The first predefined function equal to the value wins and is shown as its short
		// description in escaped angle brackets. Any other value gets a generic edit label.
		for (PredefFunction predef : prop.predef)
		{
			if (safeEquals(predef.getFunction, val))
			{
				return "&lt;" + predef.shortDesc + "&gt;";
			}
		}
		return Intl.intl("&lt;edit&gt;");
	}
}
