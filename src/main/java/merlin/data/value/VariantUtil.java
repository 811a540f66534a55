package merlin.data.value;

import java.util.Collections;
import java.util.List;

/** Making and reading {@link IVariant}s. */
public final class VariantUtil {

	private VariantUtil() {
	}

	/** A variant with the initial value and the later changes: constant when there are none. */
	public static <T> IVariant<T> newVariant(T initVal, DiscreteVariant.Entry<T>[] entries) {
		if (entries == null || entries.length == 0)
			return new ConstVariant<>(initVal);
		// The array is cloned, so later changes to the caller's array do not reach the variant.
		return new DiscreteVariant<>(initVal, entries.clone());
	}

	/** A variant with the initial value and the later changes: constant when there are none. */
	@SuppressWarnings("unchecked")
	public static <T> IVariant<T> newVariant(T initVal, List<DiscreteVariant.Entry<T>> entries) {
		// Generic arrays cannot be created, so a raw array is used and the cast is unchecked.
		return newVariant(initVal, entries.toArray(new DiscreteVariant.Entry[0]));
	}

	/**
	 * A variant from a list of values in time order (as {@link IVariant#getDiscreteValues(boolean)}
	 * gives with the initial value included): the first value is the initial one.
	 */
	public static <T> IVariant<T> newVariant(List<DiscreteVariant.Entry<T>> values) {
		if (values.isEmpty())
			throw new IllegalArgumentException("A variant needs at least its initial value");
		// For example, three values give the first as the initial value and the other two as later
		// changes.
		return newVariant(values.get(0).val, values.subList(1, values.size()));
	}

	/** The values of a variant over time (none for a null variant). */
	public static <T> List<DiscreteVariant.Entry<T>> getDiscreteValues(IVariant<T> variant, boolean includeT0) {
		if (variant == null)
			return Collections.emptyList();
		return variant.getDiscreteValues(includeT0);
	}

	public static <T> T getInitialValue(IVariant<T> variant) {
		// Unlike getDiscreteValues, a null variant throws here.
		return variant.getInitialValue();
	}

	/** The same variant with another initial value (later changes are kept). */
	public static <T> IVariant<T> setInitialValue(IVariant<T> variant, T initVal) {
		// The old initial value is left out, because initVal replaces it.
		return newVariant(initVal, getDiscreteValues(variant, false));
	}
}
