package merlin.data;

/**
 * An object whose state can be saved (for undo) and put back later.
 */
public interface IRestorable {

	/** A copy of the state of this object, to give to {@link #restoreFrom(Object)} later. */
	Object getRestoreObj();

	/** Puts back the state saved by {@link #getRestoreObj()}. */
	void restoreFrom(Object obj);
}
