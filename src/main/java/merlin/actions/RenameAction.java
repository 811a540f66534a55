/*
 * Renames selected named objects, either through the interactive rename dialog or programmatically
 * through the static rename method. Both paths share one callback that answers the dialog's
 * questions about hierarchy, type strings, results ids, name validity and uniqueness groups from
 * the model. Both also record a RenameOp and its reverse in the undo stack. Only objects whose
 * tree-view entry point allows renaming are offered, and the same test decides whether the action
 * is enabled.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.RenameDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class RenameAction extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("&Rename...,-,Rename selected objects"));
    
    /**
     * Every default keyword except the selection index is offered.
     */
    private static final EnumSet<RenameDialog.DefaultKeywordOpts> s_allowedKeywords = EnumSet.complementOf(EnumSet.of(RenameDialog.DefaultKeywordOpts.SELECTION_IX));
    
    public RenameAction() {
        SelectionObserver.add(this, INamed.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        Collection<INamed> objs = getRenameObjs(md);
        assert (!objs.isEmpty());
        // The array fixes an order, so generated names can be matched back to objects by index.
        INamed[] namedArr = theUtil.toArray(objs, INamed.class);
        
        RenameDialog.ICallback<INamed> callback = getRenameCallback(md);
        List<RenameDialog.KeywordInfo<INamed>> keywords = RenameDialog.getDefaultKeywords(callback, objs, s_allowedKeywords);
        
        RenameDialog<INamed> dlg = new RenameDialog<>(app.getActiveFrame(), callback, keywords, objs);
        if (dlg.doModal() != 1)
            return;
        
        // generateNames gives one entry per array element; an empty list means there is nothing to
        // do.
        List<String> newNames = dlg.generateNames(namedArr);
        if (newNames.isEmpty())
            return;
        
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            assert (newNames.size() == namedArr.length);
            // A null name marks an object to leave alone; filtering by index keeps objects and
            // names paired at the same positions.
            List<Pair<INamed,String>> entries = IntStream.range(0, namedArr.length)
                                                         .filter(i -> newNames.get(i) != null)
                                                         .mapToObj(i -> new Pair<>(namedArr[i],newNames.get(i)))
                                                         .toList();
            List<INamed> filteredToRename = entries.stream().map(e -> e.v1).toList();
            List<String> filteredNewNames = entries.stream().map(e -> e.v2).toList();
            
            renameImpl(md, filteredToRename, filteredNewNames);
        }
    }
    
    private static RenameDialog.ICallback<INamed> getRenameCallback(MerlinData md)
    {
        return new RenameDialog.ICallback<> () {
        
            @Override
            public Object getRoot(INamed obj) {
                Object[] path = md.hierarchy.getPath(obj);
                // The root is the second element of the object's hierarchy path; a missing path,
                // or one shorter than two, gives null.
                return path != null && path.length >= 2 ? path[1] : null;
            }
        
            public String getName(Object obj) {
                return MerlinUtil.getName(obj);
            }
        
            public List<Object> getChildren(Object obj) {
                return md.hierarchy.getChildren(obj).stream().toList();
            }
           
            public Object getParent(Object obj) {
                return md.hierarchy.getParent(obj);
            }
        
            public List<Object> flattenHierarchy(Object obj) {
                return MerlinUtil.flatten(md.hierarchy.getChildren(obj)).stream().toList();
            }
        
            @Override
            public String getTypeString(INamed obj) {
                return EntryPointFactory.get(obj).getTypeString(md, obj);
            }
        
            @Override
            public OptionalLong getResultsId(INamed obj)
            {
                if (obj instanceof IMerlinObj iobj) {
                    long id = iobj.getResultsId();
                    // A results id of -1 is treated as having no id.
                    return id == -1 ? OptionalLong.empty() : OptionalLong.of(id);
                }
                else
                    return OptionalLong.empty();
            }
        
            @Override
            public Predicate<String> getNameValidator(INamed obj) {
                return EntryPointFactory.get(obj).getNameValidator(md, obj);
            }
        
            @Override
            public Object getUniqueNameGroup(INamed obj) {
                return EntryPointFactory.get(obj).getUniqueNameGroup(md, obj);
            }

            public Collection<?> getGroupObjs(Object token) {
                // Only INameGroup tokens can be resolved against the model; any other token yields
                // an empty group.
                return token instanceof EntryPoint.INameGroup group ? group.get(md)
                                                                    : Collections.emptyList();
            }
        
        };
    }
    
    private static void renameImpl(MerlinData md, List<? extends INamed> objs, List<String> newNames) {
        
        if (objs.isEmpty())
            return;
        
        // The result of perform is not kept; getReverseOp supplies the same op with the direction
        // flipped.
        Undo.begin(Intl.intl("Rename"));
        RenameOp op = new RenameOp(objs, newNames, true);
        op.perform();
        Undo.insertEntry(md, op.getReverseOp());
        Undo.end(md);
    }
    
    /** Rename all of the given INamed objects to use the given new name.
     * The result will be {@code true} if {@code objs.isEmpty()} or all of the
     * objects were renamed, and {@code false} if validation was cancelled or
     * some of the objects were not renamed.
     */
    public static boolean rename(MerlinData md, final Window parent, final Collection<? extends INamed> objs, String newName)
    {
        if (objs.isEmpty())
            return true;
        
        // The supplied function maps every object to the same requested name. Validation may
        // return a different function that adjusts or drops names, or return nothing if the user
        // cancelled.
        Optional<Function<? super INamed, String>> validatedResult = RenameDialog.validateNames(parent,
                                                                                 getRenameCallback(md),
                                                                                 objs,
                                                                                 o -> newName);
        if (validatedResult.isEmpty())
            return false;

        Function<? super INamed, String> namesFunc = validatedResult.get();
        // Objects mapped to null are skipped, so a partial rename still goes ahead but makes the
        // method return false.
        IFilteredCollection<? extends INamed> renObjs = theUtil.filter(objs, o -> namesFunc.apply(o) != null);
        if (renObjs.isEmpty())
            return false;
        List<String> newNames = renObjs.stream().map(namesFunc).toList();
        
        Undo.begin(Intl.intl("Rename"));
        RenameOp op = new RenameOp(new ArrayList<>(renObjs), newNames, true);
        op.perform();
        Undo.insertEntry(md, op.getReverseOp());
        Undo.end(md);
        
        return renObjs.size() == objs.size();
    }

    /**
     * Holds parallel lists of objects, old names and new names; d_ascend selects whether perform
     * applies the new names or restores the old ones.
     */
    private static class RenameOp implements Undo.UndoOp,Cloneable
    {
        public RenameOp(List<? extends INamed> objs, List<String> newNames, boolean ascend) {
            d_objs = objs;
            d_oldNames = new ArrayList<>(objs.size());
            for (INamed obj : objs) {
                // Floors store getBaseName rather than getName, and that stored value is what gets
                // written back when restoring.
                if (obj instanceof Floor) 
                    d_oldNames.add(((Floor)obj).getBaseName());
                else 
                    d_oldNames.add(obj.getName());
            }
            d_newNames = newNames;
            d_ascend = ascend;
        }
        
        private Undo.UndoOp getReverseOp()
        {
            try {
                // The shallow clone shares all three lists with this op and differs only in the
                // direction flag, so undo and redo flip between the same two name sets.
                RenameOp clone = (RenameOp)clone();
                clone.d_ascend = !clone.d_ascend;
                return clone;
            }
            catch (CloneNotSupportedException e) {
                // Not reached in practice, because the class implements Cloneable.
                return null;
            }
        }
        
        @Override
        public Undo.UndoOp perform() {
            // The reverse op is built before any name changes; since it shares the lists, it stays
            // valid afterward.
            Undo.UndoOp undo = getReverseOp();
            
            if (d_ascend)
                for (int m = 0; m < d_objs.size(); ++m) {
                    INamed obj = d_objs.get(m);
                    obj.setName(d_newNames.get(m));
                }
            else
                for (int m = d_objs.size()-1; m >= 0; --m) {
                    INamed obj = d_objs.get(m);
                    String oldName = d_oldNames.get(m);
                        obj.setName(oldName);
                }
            
            return undo;
        }

        @Override
        public boolean isMajor() { return true; }
        private final List<? extends INamed> d_objs;
        private final List<String> d_oldNames, d_newNames;
        private boolean d_ascend;
    }
    
    private static Collection<INamed> getRenameObjs(MerlinData md)
    {
        return md.selection.get(INamed.class, (n) -> {
            // Each object's own entry point decides whether it may be renamed.
            return EntryPointFactory.get(n).tvEntryPoint.canRename(md, n);
        });
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        setEnabled(!getRenameObjs(data).isEmpty());
    }

}
