/*
 * Implements the "Change Group Node" command, which moves the selected elements under another
 * group. The action watches selection changes and enables itself only when getValidChangeGroups
 * finds a destination. That requires a movable selection sharing a parent other than the data
 * root, and a group whose filter accepts every selected object and that is not a selected group or
 * nested in one. run shows GroupChooserDlg, can create a new subgroup, then calls move inside one
 * write lock and undo block. move records each object's old parent and index so MoveOp can do and
 * reverse the move, and RemoveGroupLeaderOp clears leaders that leave their group.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl
            .intl("Change &Group Node..."));

    public ChangeGroupAction()
    {
        // Listens to selection changes of every type, and calls update once at once so the enabled
        // state is right before the first selection event arrives.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        Set<ICompElement> sel = data.selection.getSelected(ICompElement.class);
        // The full candidate search runs on every selection change; run repeats it, so this only
        // drives the enabled state.
        Set<Composite<?>> changeGroups = getValidChangeGroups(data, sel);
        setEnabled(!changeGroups.isEmpty());
    }

    /**
     * A selection can move only if every member is movable and all members share a parent
     * other than the data root itself.
     */
    private static boolean isValidMoveSet(MerlinData data, Collection<?> objs,
            Object commonParent)
    {
        return isMovable(objs) && commonParent != null && commonParent != data;
    }

    private static class MoveFilter implements Predicate<Object>
    {
        @Override
        public boolean test(Object o)
        {
            // Movability is decided per object by the entry point returned for it, checked against
            // the app's current data.
            return EntryPointFactory.get(o).isMovable(MerlinApp.getApp().getData(), o);
        }
    }

    /**
     * True when the collection is non-empty and every object passes MoveFilter. Any unmovable
     * member disables the action.
     */
    private static boolean isMovable(Collection<?> objs)
    {
        return !objs.isEmpty() && objs.stream().allMatch(new MoveFilter());
    }

    public static Set<Composite<?>> getValidChangeGroups(MerlinData md, Set<ICompElement> objs)
    {
        // The common parent comes from the hierarchy; a null result is rejected by isValidMoveSet
        // below.
        Object commonParent = md.hierarchy.getCommonParent(objs);
        return getValidChangeGroups(md, objs, commonParent);
    }

    public static Set<Composite<?>> getValidChangeGroups(MerlinData md,
            Set<? extends ICompElement> objs, Object commonParent)
    {
        // The shared empty set is returned raw, so callers must only read the result in this case.
        if (!isValidMoveSet(md, objs, commonParent)) return Collections.EMPTY_SET;

        // Identity sets compare groups by reference; the linked set keeps discovery order, which
        // becomes the order of the dialog's combo box.
        Set<Composite<?>> validChangeGroups = new LinkedIdentityHashSet();
        Set<Composite> invalidGroups = new IdentityHashSet();
        for (ICompElement selObj : objs)
        {
            // A selected group and every group nested in it cannot be a destination, since that
            // would put a group inside itself. Selecting group A with subgroup A1 strikes both A
            // and A1.
            if (selObj instanceof Composite<?> group)
            {
                invalidGroups.add(group);
                invalidGroups.addAll(group.getDeepNodes());
            }
        }
        // The first element of the path from the common parent toward the data root becomes the
        // search root; the assert requires that path to be non-empty.
        Object[] path = md.hierarchy.getPath(commonParent, md, false);
        assert path.length >= 1;
        commonParent = (Composite) path[0];
        // The search root itself is a candidate unless it is md.floors; its nested groups are
        // always considered.
        addChangeGroups(md, validChangeGroups, objs, (Composite<?>) commonParent,
                commonParent != md.floors);
        // Excluded groups are removed once, after all accepting groups have been gathered.
        validChangeGroups.removeAll(invalidGroups);
        return validChangeGroups;
    }

    private static void addChangeGroups(MerlinData md, Collection<Composite<?>> resultGroups,
            Collection<? extends ICompElement> testObjs, Composite<?> rootGroup,
            boolean includeRoot)
    {
        // Groups are bucketed by their filter predicate so each distinct filter is tested against
        // the selection once, not once per group. Insertion order keeps first-seen filters first,
        // so results come out bucket by bucket.
        Map<Predicate<ICompElement>, List<Composite<?>>> filterGroupMap = new LinkedHashMap<>();
        if (includeRoot)
        {
            mapFilterToGroup(rootGroup, filterGroupMap);
        }
        Collection<Composite> deepGroups = rootGroup.getDeepNodes();
        for (Composite<?> changeGroup : deepGroups)
        {
            mapFilterToGroup(changeGroup, filterGroupMap);
        }

        // determine which groups will actually accept the selection
        for (Map.Entry<Predicate<ICompElement>, List<Composite<?>>> entry : filterGroupMap.entrySet())
        {
            if (accept(md, entry.getKey(), testObjs))
            {
                resultGroups.addAll(entry.getValue());
            }
        }
    }

    private static void mapFilterToGroup(Composite<?> group,
            Map<Predicate<ICompElement>, List<Composite<?>>> map)
    {
        Predicate<ICompElement> filter = group.getFilter();
        List<Composite<?>> filterGroups = map.get(filter);
        // Get-or-create of the list for this filter; groups whose filters are equal by the
        // predicate's equals share one list.
        if (filterGroups == null)
        {
            filterGroups = new ArrayList<>();
            map.put(filter, filterGroups);
        }
        filterGroups.add(group);
    }

    private static boolean accept(MerlinData md, Predicate<ICompElement> filter,
            Collection<? extends ICompElement> objs)
    {
        for (ICompElement obj : objs)
        {
            // All-or-nothing: one rejected object rejects the filter, so a group qualifies only if
            // it can take every selected object. An empty collection passes, but callers have
            // already required a non-empty selection.
            if (!(filter.test(obj))) return false;
        }
        return true;
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        MerlinSelectionModel sel = md.selection;
        // States the precondition that run only happens with something selected, which update's
        // enabling enforces.
        assert !sel.isEmpty();

        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
        // Candidates are recomputed here rather than taken from update; an empty set makes the
        // command a no-op.
        Set<Composite<?>> validChangeGroups = getValidChangeGroups(md, objs);
        if (validChangeGroups.isEmpty()) return;

        GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), validChangeGroups);
        // Only a dialog result of 1 goes on; any other result leaves the data untouched.
        if (dlg.doModal() == 1)
        {
            // The write lock and the Undo.begin/end pair span subgroup creation and the move, so
            // both form one undo step; the finally ends the undo block even on the early return or
            // an exception.
            try (MerlinData.WriteLock lock = md.lockWrite())
            {
                Undo.begin(Intl.intl("Change Group Node"));
                try
                {
                    Composite<ICompElement> group = (Composite<ICompElement>) dlg
                            .getGroup();
                    if (dlg.isNewSubgroup())
                    {
                        // The new subgroup is appended after the chosen group's existing children
                        // through AddObject, so its creation is recorded in the same undo step.
                        Composite<ICompElement> subgroup = (Composite<ICompElement>) group
                                .newGroup(dlg.getNewSubgroupName());
                        assert subgroup != null;
                        AddObject.add(md, group, group.getChildren().size(),
                                new Composite[] { subgroup });
                        // Validity is rechecked because the new subgroup's filter may refuse the
                        // selection; in that case the move is abandoned with an error.
                        validChangeGroups = getValidChangeGroups(md, objs);
                        if (!validChangeGroups.contains(subgroup))
                        {
                            // Releases the write lock before the modal message box blocks this
                            // thread.
                            lock.close();
                            JOptionPane.showMessageDialog(app.getActiveFrame(),
                                    Intl.intl(
                                            "The objects could not be moved to the new group."),
                                    Intl.intl("Error Changing Group"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        group = subgroup;
                    }
                    // Using the child count as the position appends the moved objects after the
                    // destination's existing children.
                    move(md, objs, group, group.getChildren().size());
                }
                finally
                {
                    Undo.end(md);
                }
            }
        }
    }

    public static void move(MerlinData md, Collection<? extends ICompElement> objs,
            Composite<?> target, int insertPos)
    {
        List<MoveRecord> src = new ArrayList<>(objs.size());
        // One SortCache per distinct old parent, keyed by identity, so index lookups for many
        // siblings reuse a single cache.
        Map<Composite<?>, SortCache<ICompElement>> parentIxMaps = new IdentityHashMap<>();
        for (ICompElement ec : objs)
        {
            Composite<?> parent = (Composite<?>) md.hierarchy.getParent(ec);
            // Objects with no parent get no record, so they are neither moved nor reselected.
            if (parent != null)
            {
                SortCache<ICompElement> ixCache = parentIxMaps.get(parent);
                if (ixCache == null)
                {
                    ixCache = new SortCache<>(parent.getMembers());
                    parentIxMaps.put(parent, ixCache);
                }
                // The object's index among its old parent's members, kept so undo can put it back
                // at that spot.
                int ix = ixCache.indexOf(ec);
                src.add(new MoveRecord(ec, parent, ix));
            }
        }
        MoveOp op = new MoveOp(src, target, insertPos, true);
        // perform does the move and returns the inverse MoveOp, which becomes the undo entry; the
        // selection-restore entry is recorded before the selection is cleared so undo brings back
        // the previous selection.
        Undo.insertEntry(md, op.perform());
        Undo.insertUndoEntry_restoreSelection(md);
        md.selection.clear();
        // Only the moved objects remain selected afterwards.
        for (MoveRecord mr : src)
        {
            md.selection.select(mr.moveObj);
        }

        // remove reporting group leader if being moved
        RemoveGroupLeaderOp removeGroupLeaderOp = new RemoveGroupLeaderOp(src);
        // Runs after the move with the same records; its returned op is recorded so undo restores
        // the cleared leaders.
        Undo.insertEntry(md, removeGroupLeaderOp.perform());
    }

    /**
     * Immutable snapshot of where one moved object was before the move.
     */
    private static class MoveRecord
    {
        public final ICompElement moveObj;

        public final Composite<?> oldParent;

        public final int oldPos;

        public MoveRecord(ICompElement moveObj, Composite<?> oldParent, int oldPos)
        {
            this.moveObj = moveObj;
            this.oldParent = oldParent;
            this.oldPos = oldPos;
        }
    }

    /**
     * One class serves both directions: d_ascend true performs the move, false puts objects back.
     * perform always returns a MoveOp with the same records and the flag flipped, so undo and redo
     * alternate.
     */
    private static class MoveOp implements Undo.UndoOp
    {
        private final boolean d_ascend;

        private final List<MoveRecord> d_src;

        private final Composite<ICompElement> d_dest;

        private final int d_insertPos;

        @SuppressWarnings("unchecked")
        public MoveOp(List<MoveRecord> src, Composite<?> dest, int insertPos, boolean ascend)
        {
            d_dest = (Composite<ICompElement>) dest;
            d_src = src;
            d_insertPos = insertPos;
            d_ascend = ascend;
        }

        @Override
        public Undo.UndoOp perform()
        {
            Undo.UndoOp undo = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);
            // Updates are paused while members are rearranged and resumed before the change events
            // below fire, so listeners see only the finished state.
            MerlinApp.getApp().getData().pauseUpdates(false);
            if (d_ascend)
            {
                doAction();
            }
            else
            {
                undoAction();
            }
            MerlinApp.getApp().getData().resumeUpdates();

            // Events go to the destination, to each record's old parent (once per record, so a
            // shared parent is notified repeatedly) and to each moved object.
            d_dest.changedEvt(MerlinData.CHILDREN_CHANGED);
            for (MoveRecord mr : d_src)
            {
                mr.oldParent.changedEvt(MerlinData.CHILDREN_CHANGED);
                mr.moveObj.changedEvt(new Object[] { MerlinData.PARENT_CHANGED });
            }
            return undo;
        }

        @Override
        public boolean isMajor()
        {
            return true;
        }

        public void doAction()
        {
            // A linked identity set keeps the records' order and collapses an object listed twice.
            Set<ICompElement> toInsert = new LinkedIdentityHashSet();
            for (MoveRecord pair : d_src)
            {
                toInsert.add(pair.moveObj);
            }

            // Turns d_insertPos, an index into the destination's current members, into an anchor:
            // the last member before that index that is not being moved. Objects already in the
            // destination shift indices when removed, so an element is more stable than a number.
            // Members [a,x,b], moving x, position 3: x is skipped and the anchor is b.
            ICompElement insertAfter = null;
            Iterator<ICompElement> objit = d_dest.getMembers().iterator();
            for (int ix = 0; objit.hasNext() && ix < d_insertPos; ++ix)
            {
                ICompElement obj = objit.next();
                if (!toInsert.contains(obj))
                {
                    insertAfter = obj;
                }
            }

            for (MoveRecord pair : d_src)
            {
                // Every moved object leaves its recorded old parent before any insertion.
                pair.oldParent.remove(pair.moveObj);
            }

            // The insert index is the anchor's position plus one after removals, or 0 with no
            // anchor. Continuing the example: members are now [a,b], the loop stops at b with
            // insertIx 2, and x lands last.
            int insertIx = 0;
            if (insertAfter != null)
            {
                insertIx = 1;
                for (Object obj : d_dest.getMembers())
                {
                    if (obj == insertAfter) break;
                    ++insertIx;
                }
            }
            d_dest.insert(toInsert, insertIx);
        }

        public void undoAction()
        {
            // Moved objects are taken out of the destination in reverse record order and bucketed
            // by old parent, in first-seen order.
            Map<Composite, List<MoveRecord>> parentMap = new LinkedIdentityHashMap();
            for (int m = d_src.size() - 1; m >= 0; --m)
            {
                MoveRecord pair = d_src.get(m);
                d_dest.remove(pair.moveObj);
                List<MoveRecord> oldParentObjs = parentMap.get(pair.oldParent);
                if (oldParentObjs == null)
                {
                    oldParentObjs = new ArrayList<>();
                    parentMap.put(pair.oldParent, oldParentObjs);
                }
                oldParentObjs.add(pair);
            }
            Comparator<MoveRecord> mrCompare = new Comparator<MoveRecord>()
            {
                @Override
                public int compare(MoveRecord o1, MoveRecord o2)
                {
                    // Ascending old position; both values are member indices, so the subtraction
                    // stays small.
                    return o1.oldPos - o2.oldPos;
                }
            };
            for (Map.Entry<Composite, List<MoveRecord>> entry : parentMap.entrySet())
            {
                List<MoveRecord> moveRecs = entry.getValue();
                // Each parent gets one multi-insert of its objects with their original indices in
                // ascending order. Records with old positions 3 (for x) and 1 (for y) become
                // objsArr [y,x] and ixes [1,3].
                Collections.sort(moveRecs, mrCompare);
                ICompElement[] objsArr = new ICompElement[moveRecs.size()];
                int[] ixes = new int[moveRecs.size()];
                for (int m = 0; m < moveRecs.size(); ++m)
                {
                    MoveRecord mr = moveRecs.get(m);
                    objsArr[m] = mr.moveObj;
                    ixes[m] = mr.oldPos;
                }
                entry.getKey().insert(objsArr, ixes);
            }
        }
    }

    /**
     * Undo op that clears the group-leader property of occupant groups whose leader was moved out;
     * it is built from the same MoveRecords as the move.
     */
    public static class RemoveGroupLeaderOp implements Undo.UndoOp
    {
        /** The source records */
        private List<MoveRecord> src;

        /** Create the op */
        public RemoveGroupLeaderOp(List<MoveRecord> src)
        {
            this.src = src;
        }

        /** {@inheritDoc} */
        @Override
        public Undo.UndoOp perform()
        {
            // clear group leader for any reporting group who's leader is being moved
            Set<OccGroupObj> occGroups = new LinkedHashSet<>();
            for (MoveRecord rec : src)
            {
                // A group is hit only when it was the old parent and the moved element is a Proxy
                // wrapping the exact leader object, compared by reference. The set holds each hit
                // group once even when several records match.
                if (rec.oldParent instanceof OccGroupObj)
                {
                    OccGroupObj group = (OccGroupObj) rec.oldParent;
                    EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
                    if (rec.moveObj instanceof Proxy &&
                            ((Proxy<?>) rec.moveObj).getObj() == leader)
                    {
                        occGroups.add(group);
                    }
                }
            }
            // The restore op for the leader property of the hit groups is created before the
            // properties are set to null and is returned as this op's undo.
            Undo.UndoOp undo = new Undo.PropRestoreOp(OccGroupObj.PROP_GROUP_LEADER, occGroups);
            for (OccGroupObj group : occGroups)
            {
                group.setProperty(OccGroupObj.PROP_GROUP_LEADER, null);
            }
            return undo;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isMajor()
        {
            return true;
        }

    }

    ///CLOVER:OFF
    public class GroupChooserDlg extends guiDialog
    {
        /** Unique id for serializaton */
        private static final long serialVersionUID = 1L;

        private guiComboBox<ICompElement> d_groups;

        private guiCheckBox d_newSubgroupCB;

        private guiTextField d_newSubgroupTF;

        public GroupChooserDlg(JFrame owner, Collection<Composite<?>> nodes)
        {
            super(owner, Intl.intl("Change Group Node"), 9);

            // The renderer indents each entry by its depth below this top-level node.
            Object topLevel = getTopLevel(nodes);

            d_groups = new guiComboBox(nodes);
            d_groups.setRenderer(new CompositeRenderer(topLevel));

            d_newSubgroupCB = new guiCheckBox(Intl.intl("New Subgroup:"));
            d_newSubgroupCB.setToolTipText(
                    Intl.intl("Create a new subgroup under selected group."));
            d_newSubgroupTF = new guiTextField();
            d_newSubgroupTF.setEnabled(false);
            guiUtil.link(d_newSubgroupCB, new Component[] { d_newSubgroupTF });

            guiPanel p = getDialogPane();
            p.setLayout(new GridBagLayout());

            GridBagUtil.add(p, new guiLabel(Intl.intl("Group Node") + ":"), 1, 1, 1, 1, 0,
                    0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_groups, 2, 1, 1, 1, 0, 6, 0, 0,
                    GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

            GridBagUtil.add(p, d_newSubgroupCB, 1, 2, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(p, d_newSubgroupTF, 2, 2, 1, 1, 6, 6, 0, 0,
                    GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

            // Disables and unticks the checkbox whenever the chosen group cannot add a group, so
            // isNewSubgroup cannot be true for such a group; run once here for the initial choice
            // and again on every combo change.
            Runnable syncState = () ->
            {
                Composite<ICompElement> parent = getGroup();
                boolean newGroupEnabled = parent != null && parent.canAddGroup();
                d_newSubgroupCB.setEnabled(newGroupEnabled);
                if (!newGroupEnabled)
                {
                    d_newSubgroupCB.setSelected(false);
                }
            };
            d_groups.addItemListener(e -> syncState.run());
            syncState.run();
        }

        /**
         * Finds the groups with the shortest hierarchy path and returns their common parent, the
         * reference for indentation. Paths of lengths 2, 3 and 2 give the common parent of the two
         * length-2 groups.
         */
        private Object getTopLevel(Collection<Composite<?>> nodes)
        {
            MerlinData md = MerlinApp.getApp().getData();

            int[] levels = new int[nodes.size()];
            int ix = 0;
            // Every path length is below MAX_VALUE, so a non-empty node list always lowers
            // fewestLevels.
            int fewestLevels = Integer.MAX_VALUE; // this level is guaranteed to be found
            for (Composite<?> node : nodes)
            {
                Object[] path = md.hierarchy.getPath(node);
                levels[ix++] = path.length;
                if (path.length < fewestLevels)
                {
                    fewestLevels = path.length;
                }
            }

            List<Composite<?>> topGroups = new ArrayList<>();
            ix = 0;
            for (Composite<?> node : nodes)
            {
                int level = levels[ix++];
                if (level == fewestLevels)
                {
                    topGroups.add(node);
                }
            }

            return md.hierarchy.getCommonParent(topGroups);
        }

        public Composite<ICompElement> getGroup()
        {
            return (Composite<ICompElement>) d_groups.getSelectedItem();
        }

        public boolean isNewSubgroup()
        {
            return d_newSubgroupCB.isSelected();
        }

        public String getNewSubgroupName()
        {
            return d_newSubgroupTF.getText();
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
            {
                return false;
            }

            // Blocks confirmation when a new subgroup is ticked without a name; only the empty
            // string is refused, so a name of spaces passes.
            if (isNewSubgroup() && getNewSubgroupName().isEmpty())
            {
                showMessageBox(Intl.intl("Enter a subgroup name."));
                return false;
            }

            return true;
        }

        private class CompositeRenderer extends DefaultListCellRenderer
        {
            /** Unique id for serializaton */
            private static final long serialVersionUID = 1L;

            private final Object d_topLevel;

            public CompositeRenderer(Object topLevel)
            {
                d_topLevel = topLevel;
            }

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);

                MerlinData md = MerlinApp.getApp().getData();

                Composite<?> group = (Composite<?>) value;
                Object[] path = MerlinApp.getApp().getData().hierarchy.getPath(group,
                        d_topLevel, false);

                String name = "";
                // Adds four spaces per path element past the first; a path of three elements gives
                // eight spaces.
                for (int m = 0; m < path.length - 1; ++m)
                {
                    name += "    ";
                }
                name = name + group.getName();

                // The decoration is applied first and setText afterwards, so the indented name is
                // the final text.
                guiUtil.decorateComboRenderer(md, d_groups, list, value, this, isSelected,
                        cellHasFocus);
                setText(name);
                return this;
            }
        }
    }
    ///CLOVER:ON
}
