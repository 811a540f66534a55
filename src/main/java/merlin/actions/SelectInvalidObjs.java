/*
 * Selects the objects blamed for simulation errors of one severity level, as an undoable step.
 * Each instance watches selection events and enables itself when any selected object, or the whole
 * data when nothing is selected, has an error of its level. Running gathers the cause objects of
 * matching errors from the same source and, under a write lock, swaps them in as the selection
 * after recording the old selection for undo. The two shared instances differ only in level and
 * label.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectInvalidObjs extends AMerlinOp implements IEventObserver {

    /**
     * Built once at class load; its constructor registers it with SelectionObserver, so it follows
     * selection changes from then on.
     */
    public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.CRITICAL), Intl.intl("Select Errors"));

    public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.MODERATE), Intl.intl("Select Warnings"));

    private final SimError.Level d_level;

    public SelectInvalidObjs(SimError.Level level) {
        d_level = level;
        // Registering under Object.class makes every selection change reach update, whatever type
        // the selected objects have.
        SelectionObserver.add(this, Object.class);
        // Sets the initial enabled state; update ignores its events argument, so null is accepted.
        update(null);
    }

    /**
     * Returns false when obj has at least one error at the given level, or any error at all when
     * level is null; objects that are not IMerlinObj count as valid. Example: errors [MODERATE]
     * with level CRITICAL gives true.
     */
    private static boolean isValid(MerlinData md, Object obj, SimError.Level level) {
        if (!(obj instanceof IMerlinObj)) {
            return true;
        } else {
            // returns a collection of errors
            EntryPoint<IMerlinObj> ep = EntryPointFactory.get((IMerlinObj) obj);
            Collection<? extends SimError> errors = ep.tvEntryPoint.getErrors(md, (IMerlinObj)obj);
            // return whether there exists an error in it
            if (level == null) {
                return errors.isEmpty();
            } else {
                for(SimError error : errors) {
                    if(error.level == level) { return false; }
                }
                return true;
            }
        }
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        // With an empty selection the data object itself is checked, so the action reflects errors
        // of the whole model.
        if(!md.selection.isEmpty()) {
            boolean valid = true; // innocent until proven guilty
            Set<Object> sel = md.selection.getSelected(Object.class);
            for(Object selObj : sel) {
                if(!isValid(md, selObj, d_level)) {
                    valid = false;
                    break;
                }
            }
            // The loop stops at the first invalid object, and one such object is enough to enable
            // the action.
            setEnabled(!valid);
        } else {
            setEnabled(!isValid(md, md, d_level));
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {

        /* 
         * collect objs:
         *   if sel is empty
         *       - check the data; add the cause objects of its errors to the list
         *   else
         *       - check each sel obj; add the cause objects of its errors to the list
         */

        ArrayList<Object> invalidObjs = new ArrayList<>();

        Set<Object> sel = md.selection.getSelected(Object.class);

        if(sel.isEmpty()) {
            // The data is wrapped in a one-element list so the same collector serves both cases.
            collectInvalidLeaves(md, Arrays.asList(md), invalidObjs, d_level);
        } else {
            collectInvalidLeaves(md, sel, invalidObjs, d_level);
        }

        // When no cause objects are found, the selection is left as is and no undo step is
        // recorded.
        if(!invalidObjs.isEmpty()) {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // Any level other than CRITICAL, null included, gets the warnings label.
                Undo.begin((d_level == SimError.Level.CRITICAL) ? Intl.intl("Select Errors") : Intl.intl("Select Warnings"));
                // The old selection is recorded before it is replaced, so undo brings it back.
                Undo.insertUndoEntry_restoreSelection(md);
                md.selection.set(invalidObjs);
                Undo.end(md);
            }
        }

    }

    /**
     * Unlike isValid, this passes every object to EntryPointFactory, not only IMerlinObj
     * instances. Cause objects shared by several errors are appended once per error.
     */
    private static void collectInvalidLeaves(MerlinData md, Collection<?> objs, List<Object> invalidObjs, SimError.Level level) {
        for(Object obj : objs) {
            // returns a collection of errors
            Collection<? extends SimError> errors = EntryPointFactory.get(obj).tvEntryPoint.getErrors(md, obj);
            // add all leaves of all errors to the list
            for(SimError error : errors) {
                if(level == null || error.level == level) { invalidObjs.addAll(error.causeObjs); }
            }
        }
    }
    
}
