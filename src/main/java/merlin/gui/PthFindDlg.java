/*
 * Implements a find dialog over a MerlinData model. find collects the named objects under the
 * model's tree entry point, plus the deep members of any composite child. It then filters them by
 * name, or, for queries starting with "numtris", by a comparison on each geometry's primitive
 * count. selectNext and selectAll replace the model's selection under a write lock as one undoable
 * step. They then ask the application's tree view, on the event thread, to reveal the new
 * selection.
 */
package merlin.gui;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.gui.dialogs.AFindDlg;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Filters;

public class PthFindDlg extends AFindDlg<INamed, MerlinData> {
    private static final long serialVersionUID = -2595614188856099398L;

    public PthFindDlg(Window owner, MerlinData md) {
        super(owner, md);
    }

    /**
     * Routes the search through UIHook as an operation named "Find". The anonymous operation
     * ignores its app and data arguments and calls the inherited run with the field, label and
     * action unchanged.
     */
    public void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
        UIHook.run(this, "Find", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData checker) {
                PthFindDlg.this.run(findFld, message, action);
            }
        }, 0);
    }

    @Override
    protected Collection<INamed> find(final String query) {
        // A blank or whitespace-only query returns an empty set before the model is walked.
        if (query.trim().isEmpty())
            return Collections.emptySet();

        List<INamed> objects = new ArrayList<>();
        MerlinData md = this.getDomain();
        // A child counts itself if it is INamed. If it is also a Composite, its deep members are
        // added as well, so such a child contributes both itself and its members.
        for (Object child : EntryPointFactory.get(md).tvEntryPoint.getChildren(md, md)) {
            if (child instanceof INamed) {
                objects.add((INamed) child);
            }

            if (child instanceof Composite) {
                objects.addAll(((Composite) child).getDeepMembers());
            }
        }

        // See if there is a special filter at work.
        if (query.toLowerCase().startsWith("numtris")) { //$NON-NLS-1$
            // The "numtris" check is case-insensitive, so "NumTris > 10" takes this path, and such
            // queries skip name matching entirely.
            return objects.stream().filter(getNumTrisFilter(query)).collect(Collectors.toList());
        }

        // Every other query is matched against each object's name only, through the inherited
        // performSearch.
        return performSearch(query, objects, o -> { return Stream.of(o.getName()); });
    }

    @Override
    protected void selectNext() {
        // Once the iterator from the last search is exhausted, the selection and tree view are
        // left untouched.
        if (!getIterator().hasNext())
            return;

        // The undo entry is recorded before the selection changes, so undoing "Find Next" restores
        // the earlier selection. The tree update is queued only after the lock is released.
        try (MerlinData.WriteLock lock = getDomain().lockWrite()) {
            Undo.begin(Intl.intl("Find Next")); //$NON-NLS-1$
            Undo.insertUndoEntry_restoreSelection(getDomain());
            getDomain().selection.set(new Object[] { getIterator().next() });
            Undo.end(getDomain());
        }
        showSelectionInTree();
    }

    @Override
    protected void selectAll() {
        try (MerlinData.WriteLock lock = getDomain().lockWrite()) {
            Undo.begin(Intl.intl("Find All")); //$NON-NLS-1$
            Undo.insertUndoEntry_restoreSelection(getDomain());
            // Replaces the whole selection with the array from the inherited getSelection in a
            // single undoable step.
            getDomain().selection.set(getSelection());
            Undo.end(getDomain());
        }
        showSelectionInTree();
    }

    /**
     * Builds the filter for queries of the form "numtris <op> <n>". Any other shape yields a
     * reject-all filter. The comparators test the difference between an object's primitive count
     * and n against zero. For example, "NumTris >= 100" gives count 100 and i >= 0, so an object
     * with 120 primitives tests 20 >= 0 and matches.
     */
    static private Predicate<INamed> getNumTrisFilter(String query) {
        // If the query doesn't start with this exact string,
        // just reject all objects as something is wrong.
        if (!query.toLowerCase().startsWith("numtris")) //$NON-NLS-1$
            return Filters.rejectAll();

        // Runs of spaces count as one delimiter, so "numtris  >  5" still gives three tokens.
        // "numtris>5" is a single token and is rejected.
        StringTokenizer toks = new StringTokenizer(query, " "); //$NON-NLS-1$
        String compStr;
        String numStr;
        if (toks.countTokens() != 3) {
            return Filters.rejectAll();
        }

        IntPredicate comparator;

        // skip first token "NumTris"
        toks.nextToken();

        compStr = toks.nextToken();
        numStr = toks.nextToken();
        // Only these five exact operators are accepted; "=" or "!=" fall to the default branch.
        switch (compStr) {
        case ">":
            comparator = i -> i > 0;
            break;
        case ">=":
            comparator = i -> i >= 0;
            break;
        case "<":
            comparator = i -> i < 0;
            break;
        case "<=":
            comparator = i -> i <= 0;
            break;
        case "==":
            comparator = i -> i == 0;
            break;
        default:
            // Unrecognized tokens, reject all
            return Filters.rejectAll();
        }

        int count;
        try {
            // A non-integer or out-of-range number, such as "abc", makes the whole query reject
            // every object.
            count = Integer.parseInt(numStr.trim());
        } catch (Throwable t) {
            return Filters.rejectAll();
        }

        return (INamed elem) -> {
            // Objects that are not geometry sources never match, whatever the comparison.
            if (!(elem instanceof IMerlinGeomSrc))
                return false;
            IMerlinGeomSrc geom = (IMerlinGeomSrc) elem;
            int numPrims = geom.getGeom().getNumPrims(1);
            return comparator.test(numPrims - count);
        };
    }

    private static void showSelectionInTree() {
        // Deferred to the event thread; it does nothing when no application instance exists.
        EventQueue.invokeLater(() -> {
            MerlinApp app = MerlinApp.getApp();
            if (app != null) {
                app.getTreeView().showCurrentSelection();
            }
        });
    }
}
