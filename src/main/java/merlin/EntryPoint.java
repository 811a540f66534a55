/*
 * Bundles the callbacks that define how one type of model object is checked and deleted, shown or
 * hidden, named, indexed, moved and labelled in the tree view. Each public method forwards to the
 * callback passed to the constructor, handing it the model data and the object, and only adapts
 * the result: checkDelete turns a returned exception into a thrown one, getOtherDeleteObjs merges
 * results into the caller's set, and boolean getters unbox. The class keeps no state of its own
 * beyond these final references.
 */
package merlin;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

/**
 * Describes how a type of model object is deleted, shown, named and placed in the tree view.
 */
public class EntryPoint<T>
{
    /**
     * Common supertype of the callback interfaces; it declares no methods.
     */
    public interface Func<T> {}

    public interface AsyncGetter<T, ReturnT> extends Func<T>
    {
        public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> callback);
    }

    public interface Getter<T, ReturnT> extends Func<T>
    {
        public ReturnT get(MerlinData md, T obj);
    }

    public interface Action<T, ReturnT, ArgT> extends Func<T>
    {
        public ReturnT perform(MerlinData md, T obj, ArgT arg);
    }

    public interface Setter<T, ArgT> extends Func<T>
    {
        public void set(MerlinData md, T obj, ArgT value);
    }

    /**
     * Yields the collection that a name must be unique within, for the given model.
     */
    public interface INameGroup
    {
        public Collection<?> get(MerlinData md);
    }

    /**
     * Type of model object these callbacks are meant for.
     */
    public final Class<T> clazz;
    public final TVEntryPoint<T> tvEntryPoint;
    private final Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
    private final Getter<T, T> getConflict;
    private final Action<T, Boolean, Object> delete;
    private final Action<T, Exception, Set<? extends IMerlinObj>> checkDelete;
    private final Getter<T, Boolean> isAutoDeleteGroup;
    private final Getter<T, Boolean> isVisible;
    private final Setter<T, Boolean> setVisible;
    private final Getter<T, Composite<? extends ICompElement>> getRootComposite;
    private final Getter<T, INameGenerator> getNameGenerator;
    private final Getter<T, Predicate<String>> getNameFormatAllowed;
    private final Getter<T, INameGroup> getUniqueNameGroup;
    private final Getter<T, Boolean> isIndexed;
    private final Getter<T, Boolean> isMovable;
    private final Getter<T, Boolean> showBounds;
    private final Getter<T, String> typeString;

    /**
     * Every callback is stored as given without null checks, so a missing one fails with
     * NullPointerException only when its method is called; note that getNameFormat is stored as
     * getNameFormatAllowed.
     */
    public EntryPoint(
            Class<T> clazz,
            TVEntryPoint<T> tvEntryPoint,

            Action<T, Exception, Set<? extends IMerlinObj>> checkDelete,
            Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs,

            Getter<T, T> getConflict,
            Action<T, Boolean, Object> delete,
            Getter<T, Boolean> isAutoDeleteGroup,
            Getter<T, Boolean> isVisible,
            Setter<T, Boolean> setVisible,
            Getter<T, Composite<? extends ICompElement>> getRootComposite,
            Getter<T, Predicate<String>> getNameFormat,
            Getter<T, INameGenerator> getNameGenerator,
            Getter<T, INameGroup> getUniqueNameGroup,
            Getter<T, Boolean> isIndexed,
            Getter<T, Boolean> isMovable,
            Getter<T, Boolean> showBounds,
            Getter<T, String> typeString)
    {
        this.clazz = clazz;
        this.tvEntryPoint = tvEntryPoint;

        this.checkDelete = checkDelete;
        this.getOtherDeleteObjs = getOtherDeleteObjs;

        this.getConflict = getConflict;
        this.getNameFormatAllowed = getNameFormat;
        this.delete = delete;
        this.isAutoDeleteGroup = isAutoDeleteGroup;
        this.isVisible = isVisible;
        this.setVisible = setVisible;
        this.getRootComposite = getRootComposite;
        this.getNameGenerator = getNameGenerator;
        this.getUniqueNameGroup = getUniqueNameGroup;
        this.isIndexed = isIndexed;
        this.isMovable = isMovable;
        this.showBounds = showBounds;
        this.typeString = typeString;
    }

    /**
     * The callback reports a refusal by returning an exception instead of throwing it; a null
     * return lets this method finish normally, anything else is thrown unchanged.
     */
    public void checkDelete(MerlinData md, T obj, Set<? extends IMerlinObj> delObjs) throws Exception
    {
        Exception exp = checkDelete.perform(md, obj, delObjs);
        if (exp != null)
            throw exp;
    }

    /**
     * Adds into the caller's set, so objects already collected are not duplicated; a null
     * collection from the callback makes addAll throw NullPointerException.
     */
    public void getOtherDeleteObjs(MerlinData md, Set<IMerlinObj> otherObjs, T obj)
    {
        Collection<? extends IMerlinObj> others = getOtherDeleteObjs.get(md, obj);
        otherObjs.addAll(others);
    }

    public T getConflict(MerlinData md, T comparable)
    {
        return getConflict.get(md, comparable);
    }

    /**
     * The delete action takes no argument, so null is passed for it.
     */
    public boolean delete(MerlinData md, T obj)
    {
        return delete.perform(md, obj, null);
    }

    /**
     * This and the other boolean getters unbox the callback's Boolean, so a null return throws
     * NullPointerException.
     */
    public boolean isAutoDeleteGroup(MerlinData md, T obj)
    {
        return isAutoDeleteGroup.get(md, obj);
    }

    public boolean isIndexed(MerlinData md, T obj)
    {
        return isIndexed.get(md, obj);
    }

    public boolean isMovable(MerlinData md, T obj)
    {
        return isMovable.get(md, obj);
    }

    public boolean getShowBounds(MerlinData md, T obj)
    {
        return showBounds.get(md, obj);
    }

    public String getTypeString(MerlinData md, T obj)
    {
        return typeString.get(md, obj);
    }

    /**
     * Returns the callback's predicate for which name formats are allowed.
     */
    public Predicate<String> getNameValidator(MerlinData md, T obj)
    {
        return getNameFormatAllowed.get(md, obj);
    }

    public boolean isVisible(MerlinData md, T obj)
    {
        return isVisible.get(md, obj);
    }

    public void setVisible(MerlinData md, T obj, boolean visible)
    {
        setVisible.set(md, obj, visible);
    }

    public Composite<? extends ICompElement> getRootComposite(MerlinData md, T obj)
    {
        return getRootComposite.get(md, obj);
    }

    public INameGenerator getNameGenerator(MerlinData md, T obj)
    {
        return getNameGenerator.get(md, obj);
    }

    public INameGroup getUniqueNameGroup(MerlinData md, T obj)
    {
        return getUniqueNameGroup.get(md, obj);
    }

}
