package merlin.data;

import java.util.Collection;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IPropertySet;

/**
 * An object of the model: it belongs to a MerlinData, has children in the model hierarchy and an
 * id that identifies it in results.
 */
public interface IMerlinObj extends IDomainObject<MerlinData>, Cloneable {

	/** The objects this one holds in the model hierarchy. */
	Collection<? extends IMerlinObj> getChildren();

	/** Adds this object to the domain (removing it from its prior one), under the given parent. */
	void setDomain(MerlinData domain, IMerlinObj parent);

	/** The id written to results for this object. */
	long getResultsId();

	/**
	 * Made public here because Object.clone() is protected, so model objects can be copied through
	 * this interface.
	 */
	Object clone();

	/** Tells the domain's listeners that this object changed (with the given kinds of change). */
	boolean changedEvt(Object... changes);

	/** The object above this one in its model's hierarchy, null when it is in no model. */
	default Object getParent() {
		// An object outside any model has no parent.
		MerlinData md = (MerlinData) getDomain();
		return md == null ? null : md.hierarchy.getParent(this);
	}

	/**
	 * The value of a typed property, read through the element's {@link ICompElement#getProperty(Object)}
	 * (null for an object that has no properties). Classes that keep typed values override it.
	 */
	@SuppressWarnings("unchecked")
	default <T> T getProperty(IPropertySet.Prop<T> prop) {
		// The cast to Object selects ICompElement.getProperty(Object) rather than calling this
		// generic method again. Objects that are not ICompElements get null.
		return this instanceof ICompElement ? (T) ((ICompElement) this).getProperty((Object) prop) : null;
	}

	/** True for objects that only stand in for others and are not shown as real members. */
	default boolean isPlaceholder() {
		return false;
	}
}
