/*
 * Reverses the node order of each selected queue path as one undoable step. Each path's members
 * are captured before the write lock is taken. A ReorderGroupOp per path then applies the reversed
 * order, and the inverse op it returns is stored for undo.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ReversePathAction extends AMerlinOp implements IEventObserver {
    public static final UIHook CONTEXT_HOOK = new UIHook(new ReversePathAction(), Intl.intl("Reverse Path Direction"));

    public ReversePathAction() {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }
    
    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        // Enabled only when the selection holds nothing but queue paths.
        setEnabled(md.selection.isExclusive(QueuePath.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Map<QueuePath, Collection<QueuePathNode>> paths = Collections.emptyMap();
        
        paths = md.selection.getSelected(QueuePath.class).stream().collect(Collectors.toMap(path -> path, path -> path.getMembers(QueuePathNode.class)));
        
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Reverse Queue Path(s)"));
            
            for (Map.Entry<QueuePath, Collection<QueuePathNode>> pathNodePair : paths.entrySet()) {
                // Both lists are copies, so reversing the second one leaves both the old order and
                // the path's own member collection untouched.
                @SuppressWarnings("unchecked")
                List<QueuePathNode> oldNodeOrder = (List<QueuePathNode>)(new ArrayList<QueuePathNode>(pathNodePair.getValue()));
                @SuppressWarnings("unchecked")
                List<QueuePathNode> newNodeOrder = (List<QueuePathNode>)(new ArrayList<QueuePathNode>(pathNodePair.getValue()));
                Collections.reverse(newNodeOrder);
                ReorderGroupOp op = new ReorderGroupOp(pathNodePair.getKey(), oldNodeOrder, newNodeOrder);
                // perform reorders the path at once and returns the op that restores the old
                // order, which is what undo replays.
                Undo.insertEntry(md, op.perform());
            }
            
            Undo.end(md);
        }
    }
}
