/*
 * Shared base for panels that build a queue element and add it to a queue. It follows the
 * selection to pick the target queue and the element after which the new item goes; for path nodes
 * it also picks a node. commit creates the element right away, then runs an undoable operation
 * that puts a path node into the selected path, or any other element into the queue, and fires
 * COMMITTED. Subclasses supply create, reset and isValid.
 */
package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public abstract class AQueueElementBuilder
    extends MerlinProps
    implements IEventObserver
{
    //
    // fired when current queue changed
    //
    public static final Object QUEUE_CHANGED
        = AQueueElementBuilder.class.getSimpleName() + ".QUEUE_CHANGED";

    //
    // fired when the action is committed
    //
    public static final Object COMMITTED
        = AQueueElementBuilder.class.getSimpleName() + ".COMMITTED";

    //
    // fired when the action building is canceled
    //
    public static final Object CANCELLED
        = AQueueElementBuilder.class.getSimpleName() + ".CANCELLED";

    //
    // fired if the validity state can change
    //
    public static final Object VALIDITY
        = AQueueElementBuilder.class.getSimpleName() + ".VALID";

    protected final MerlinData d_data;
    private QueueObject d_currQueue;
    private IQueueElement d_elem;
    private QueuePathNode d_node;

    public AQueueElementBuilder(MerlinData md)
    {
        d_data = md;
        // Changes to the selection of queues or queue elements trigger update.
        SelectionObserver.add(this, QueueObject.class, IQueueElement.class);
    }

    protected abstract IQueueElement create();

    protected abstract void reset();

    /**
     * If the selection holds only queues, that queue is the target with no insertion point. If it
     * holds only paths or services, the element's parent queue is the target and the new item goes
     * after that element. If it holds only path nodes, the node's parent path and that path's
     * parent queue are used. Any other selection sets all three to null.
     */
    @Override
    public void update(Events events)
    {
        QueueObject queue = null;
        IQueueElement elem = null;
        QueuePathNode node = null;
        if (d_data.selection.isExclusive(QueueObject.class))
        {
            queue = d_data.selection.getSelected(QueueObject.class).iterator()
                .next();
        }
        else if (d_data.selection.isExclusive(
            QueuePath.class, QueueService.class))
        {
            elem = d_data.selection.getSelected(IQueueElement.class).iterator()
                .next();
            queue = d_data.hierarchy.getParent(elem);
        }
        else if (d_data.selection.isExclusive(QueuePathNode.class))
        {
            node = d_data.selection.getSelected(QueuePathNode.class).iterator()
                .next();
            elem = d_data.hierarchy.getParent(node);
            queue = d_data.hierarchy.getParent(elem);
        }
        setCurrentQueue(queue, elem, node);
    }

    protected void setCurrentQueue(QueueObject queue, IQueueElement insertAfter,
        QueuePathNode insertAfterNode)
    {
        // If lock fails, the call is dropped and the previous target stays in place.
        if (!lock())
            return;
        d_currQueue = queue;
        d_elem = insertAfter;
        d_node = insertAfterNode;
        firePropChanged(QUEUE_CHANGED);
        release();
    }

    public QueueObject getCurrentQueue()
    {
        return d_currQueue;
    }

    public IQueueElement getInsertAfterElem()
    {
        return d_elem;
    }

    public QueuePathNode getInsertAfterNode()
    {
        return d_node;
    }

    public void cancel()
    {
        reset();
        firePropChanged(CANCELLED);
    }

    public abstract boolean isValid();

    public void commit(Component c)
    {
        assert d_currQueue != null;

        if (!isValid())
            return;
        
        // The element is created here, outside the operation, so it reflects the builder's
        // settings at the moment commit is called.
        final IQueueElement newElem = create();

        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, final MerlinData md)
            {
                try (MerlinData.WriteLock lock = md.lockWrite())
                {
                    Undo.begin(Intl.intl("Add Queue Element"));

                    if (!(newElem instanceof QueuePathNode))
                    {
                        IQueueElement insertAfter = d_elem;
                        // The position is one past the insert-after element, because the loop
                        // counts members up to and including it: after the second of four members,
                        // ix is 2. If insertAfter is null or not found, the loop counts every
                        // member and the item is appended, giving ix 4.
                        int ix = 0;
                        for (IQueueElement qe : d_currQueue
                            .getMembers(IQueueElement.class))
                        {
                            ix++;
                            if (qe == insertAfter)
                            {
                                break;
                            }
                        }

                        AddObject.add(md, d_currQueue, ix,
                            new IQueueElement[] { newElem });
                    }
                    else
                    {
                        // Node insertion treats d_elem as the path, which update sets to the
                        // parent of a selected node. The same counting then places the node after
                        // d_node, or at the end.
                        QueuePath path = (QueuePath)d_elem;
                        QueuePathNode insertAfter = d_node;
                        int ix = 0;
                        for (QueuePathNode pn : path
                            .getMembers(QueuePathNode.class))
                        {
                            ix++;
                            if (pn == insertAfter)
                            {
                                break;
                            }
                        }

                        AddObject.add(md, path, ix,
                            new QueuePathNode[] { (QueuePathNode)newElem });
                    }

                    Undo.end(md);
                }

                // reset runs only after the write lock has been released.
                reset();
            }
        };

        UIHook.run(c, "AQueueElementBuilder.commit", op, UIHook.RETAIN_MODELESS_OPS);
        
        firePropChanged(COMMITTED);
    }
}
