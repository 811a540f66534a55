// Small replacement of the vendor interface thunderheadeng.util.IEventRecord, written from its callers.
package thunderheadeng.util;

import java.util.Set;
import java.util.function.Predicate;

/**
 * The events of one batch for objects of a type: the objects added, the objects removed, and the
 * objects changed with the change keys each one received.
 */
public interface IEventRecord<T> {
    Set<T> getAddedObjs();

    Set<T> getRemovedObjs();

    /** The changed objects with at least one of the changes (any change if none is given). */
    Set<T> getChangedObjs(Object... changes);

    /** The changed objects with at least one change that the filter accepts. */
    Set<T> getChangedObjs(Predicate<Object> changeFilter);

    /** The changed objects with at least one change other than the given ones. */
    Set<? extends T> getChangedNotOfType(Object... changes);

    /** The change keys the object received (empty if none). */
    Set<Object> getChanges(Object obj);

    /** All change keys of this record. */
    Set<Object> getChanges();

    /** A record holding only the objects that pass the filter. */
    IEventRecord<T> filter(Predicate<? super T> objFilter);

    default boolean hasAddedObjs() {
        return !getAddedObjs().isEmpty();
    }

    default boolean hasRemovedObjs() {
        return !getRemovedObjs().isEmpty();
    }

    default boolean hasChangedObjs(Object... changes) {
        return !getChangedObjs(changes).isEmpty();
    }

    default boolean containsChange(Object change) {
        return getChanges().contains(change);
    }

    /** True if the object received at least one of the changes (any change if none is given). */
    default boolean isChanged(Object obj, Object... changes) {
        Set<Object> objChanges = getChanges(obj);
        if (changes.length == 0)
            return !objChanges.isEmpty();
        for (Object c : changes)
            if (objChanges.contains(c))
                return true;
        return false;
    }

    /** True if nothing was added or removed (only changes). */
    default boolean areChangesOnly() {
        return getAddedObjs().isEmpty() && getRemovedObjs().isEmpty();
    }

    /** True if every change of this record is one of the given changes. */
    default boolean areChangesExclusiveTo(Object... changes) {
        return getChangedNotOfType(changes).isEmpty();
    }

    default boolean isEmpty() {
        return getAddedObjs().isEmpty() && getRemovedObjs().isEmpty() && getChanges().isEmpty();
    }

    /** True if anything was added, removed or changed. */
    default boolean isModified() {
        return !isEmpty();
    }
}
