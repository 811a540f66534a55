/*
 * Wraps a value that may instead be one of two sentinel objects from Composite, marking a property
 * as not supported or as differing across elements. Every check compares against the sentinels by
 * identity, so the wrapper carries one of three states: a usable value, non-uniform or not
 * supported. The map and flatMap methods pass either sentinel state through, returning the shared
 * instances, while get throws NoSuchElementException for both.
 */
package merlin.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.data.Composite;

/**
 * Holds a property value that may also be non-uniform or not supported.
 */
public class Property<T>
{
	/**
	 * These two shared instances serve every T through unchecked casts in nonUniform and
	 * notSupported, which is sound because they hold no value of type T.
	 */
	private static final Property<?> N_SUPPORTED = new Property<>(Composite.NOT_SUPPORTED);
	private static final Property<?> N_UNIFORM = new Property<>(Composite.NON_UNIFORM);
	
	private final Object d_val;
	
	private Property(Object val)
	{
		d_val = val;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) return true;
		if(!(obj instanceof Property)) return false;

		Property<?> other = (Property<?>)obj;
		// Equality goes only by the wrapped value, so properties of different declared T holding
		// equal values compare equal.
		return Objects.equals(d_val, other.d_val);
	}
	
	@Override
	public int hashCode()
	{ return Objects.hashCode(d_val); }

	/**
	 * A null passed through of still counts as uniform here, unlike through ofNullable.
	 */
	public boolean isUniform()
	{ return d_val != Composite.NOT_SUPPORTED && d_val != Composite.NON_UNIFORM; }
	
	public boolean isSupported()
	{ return d_val != Composite.NOT_SUPPORTED; }
	
	public T get()
	{
		if(d_val == Composite.NOT_SUPPORTED || d_val == Composite.NON_UNIFORM)
			throw new NoSuchElementException("No value present");
		
		return (T)d_val;
	}
	
	public T orElse(T other)
	{
		if(d_val == Composite.NOT_SUPPORTED || d_val == Composite.NON_UNIFORM)
			return other;

		return (T)d_val;
	}
	
	public T orElseGet(Supplier<T> otherSupplier)
	{
		if(d_val == Composite.NOT_SUPPORTED || d_val == Composite.NON_UNIFORM)
			return otherSupplier.get();

		return (T)d_val;
	}
	
	public <X extends Throwable> T orElseThrow(Supplier<X> exceptionSupplier) throws X
	{
		if(d_val == Composite.NOT_SUPPORTED || d_val == Composite.NON_UNIFORM)
			throw exceptionSupplier.get();

		return (T)d_val;
	}
	
	public void ifUniform(Consumer<T> consumer)
	{
		if(isUniform()) consumer.accept((T)d_val);
	}
	
	public <U> Property<U> map(Function<? super T, ? extends U> mapper)
	{
		if(d_val == Composite.NON_UNIFORM) return nonUniform();
		if(d_val == Composite.NOT_SUPPORTED) return notSupported();
		
		return of(mapper.apply((T)d_val));
	}
	
	public <U> Property<U> flatMap(Function<? super T, Property<U>> mapper)
	{
		if(d_val == Composite.NON_UNIFORM) return nonUniform();
		if(d_val == Composite.NOT_SUPPORTED) return notSupported();
		
		return mapper.apply((T)d_val);
	}
	
	public static <T> Property<T> of(T val)
	{ return new Property<>(val); }
	
	public static <T> Property<T> ofNullable(T val)
	{
		// Null is reported as non-uniform rather than wrapped.
		if(val == null) return nonUniform();
		return of(val);
	}
	
	public static <T> Property<T> nonUniform()
	{ return (Property<T>)N_UNIFORM; }
	
	public static <T> Property<T> notSupported()
	{ return (Property<T>)N_SUPPORTED; }
}
