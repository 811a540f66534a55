/*
 * Shared base for panels that build one action and add it to a behavior. It follows the selection,
 * keeping the selected behavior, or the parent of a selected action, as the target, and the
 * selected action as the insertion point. Subclasses hold the action's settings as properties and
 * supply create, isValid, getName and mustBeLast. commit wraps the insertion in an undoable
 * operation that, for an action that must be last, first asks before replacing an existing last
 * action.
 */
package merlin.builders;

import java.awt.Component;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

public abstract class ABehaviorActionBuilder
    extends MerlinProps
    implements IEventObserver
{
    //
    // fired when current behavior changed
    //
    public static final Object BEHAVIOR_CHANGED
        = ABehaviorActionBuilder.class.getSimpleName() + ".BEHAVIOR_CHANGED";

    //
    // fired when the action is committed
    //
    public static final Object COMMITTED
        = ABehaviorActionBuilder.class.getSimpleName() + ".COMMITTED";

    //
    // fired when the action building is canceled
    //
    public static final Object CANCELLED
        = ABehaviorActionBuilder.class.getSimpleName() + ".CANCELLED";

    //
    // fired if the validity state can change
    //
    public static final Object VALIDITY
        = ABehaviorActionBuilder.class.getSimpleName() + ".VALID";

    private final MerlinData d_data;
    private Behavior d_currentBehavior;
    /**
     * The action after which a new one is inserted; it is null when a behavior, or nothing, is
     * selected.
     */
    private IBehaviorAction d_insertAfterAction;
    /**
     * Each property passed through set is tested against this predicate to decide whether VALIDITY
     * also fires; the one-argument constructor passes Filters.rejectAll().
     */
    private final Predicate<Object> d_validityProps;

    public ABehaviorActionBuilder(MerlinData md)
    {
        this(md, Filters.rejectAll());
    }

    public ABehaviorActionBuilder(MerlinData md,
        Predicate<Object> validityProps)
    {
        d_data = md;
        d_validityProps = validityProps;

        // Registers for changes to the selection of behaviors or actions, after which update
        // retargets the builder.
        SelectionObserver.add(this, Behavior.class, IBehaviorAction.class);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val)
    {
        // pause is matched by resume in the outer finally block, so it is undone even if setting
        // the value or firing the event throws.
        pause();
        try
        {
            super.set(prop, val);
            if (!d_validityProps.test(prop))
                return;
            // VALIDITY fires only when lock succeeds, and release sits in a finally block so the
            // lock is not left held.
            if (!lock())
                return;
            try
            {
                firePropChanged(VALIDITY);
            }
            finally
            {
                release();
            }
        }
        finally
        {
            resume();
        }
    }

    protected abstract void reset();

    public abstract boolean isValid();

    protected abstract boolean mustBeLast(MerlinData md);

    protected abstract String getName(MerlinData md);

    protected abstract IBehaviorAction create(MerlinData md);

    /**
     * If the selection holds only behaviors, the first one becomes the target with no insertion
     * point. If it holds only actions, the first action's parent becomes the target and new
     * actions go after that action. Any other selection clears both.
     */
    @Override
    public void update(Events events)
    {
        Behavior behavior = null;
        IBehaviorAction action = null;
        if (d_data.selection.isExclusive(Behavior.class))
        {
            behavior = d_data.selection.getSelected(Behavior.class).iterator()
                .next();
        }
        else if (d_data.selection.isExclusive(IBehaviorAction.class))
        {
            action = d_data.selection.getSelected(IBehaviorAction.class)
                .iterator().next();
            behavior = d_data.hierarchy.getParent(action);
        }
        setCurrentBehavior(behavior, action);
    }

    protected void setCurrentBehavior(Behavior behavior,
        IBehaviorAction insertAfterAction)
    {
        // If lock fails, the call is dropped and the previous target stays in place.
        if (!lock())
            return;
        d_currentBehavior = behavior;
        d_insertAfterAction = insertAfterAction;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }

    public Behavior getCurrentBehavior()
    {
        return d_currentBehavior;
    }

    public IBehaviorAction getInsertAfterAction()
    {
        return d_insertAfterAction;
    }

    public void cancel()
    {
        reset();
        firePropChanged(CANCELLED);
    }

    protected boolean validate(Component c)
    {
        return true;
    }

    /**
     * Does nothing unless both isValid and the validate hook pass; validate accepts everything
     * unless a subclass overrides it.
     */
    public void commit(Component c)
    {
        assert d_currentBehavior != null;
        
        if (!isValid())
            return;
        if (!validate(c))
            return;
        
        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                // Searches the behavior's flattened actions for one flagged mustBeLast; any one
                // found is the action offered for replacement.
                final IBehaviorAction existingLastAction = d_currentBehavior
                    .flatten(IBehaviorAction.class, ba -> ba.mustBeLast())
                    .stream().findAny().orElse(null);

                // confirm replacement on ui thread
                if (mustBeLast(md) && existingLastAction != null)
                {
                    // The dialog runs through md.ui and its answer comes back to this operation.
                    // Only OK proceeds, because Cancel or closing the dialog returns a value other
                    // than YES_OPTION.
                    boolean add = md.ui(() -> 
                    {
                        int choice = JOptionPane.showConfirmDialog(
                            app.getActiveFrame(),
                            String.format(
                                Intl.intl(
                                "The new action, \"%1$s\", will replace \"%2$s\"."),
                                getName(md), existingLastAction.getName()),
                                Intl.intl("Delete Existing Action?"), 
                                JOptionPane.OK_CANCEL_OPTION);
                        return choice == JOptionPane.YES_OPTION ? true : false;
                    });
                    
                    // user says no, so bail
                    if (!add)
                        return;
                }
                
                try (MerlinData.WriteLock lock = md.lockWrite())
                {
                    // Undo.begin and Undo.end group the deletion and the insertion into one undo
                    // step named "Add Action".
                    Undo.begin(Intl.intl("Add Action"));
                    
                    IBehaviorAction newAction = create(md);
                    
                    // A must-be-last action goes after all current members, counted after any old
                    // last action has been deleted: with 3 members left, ix is 3. Any other action
                    // goes right after the insert-after action, so following the member at index 1
                    // gives ix 2.
                    int ix;
                    if (newAction.mustBeLast())
                    {
                        if (existingLastAction != null)
                            Delete.deleteAll(md, 
                                Sets.fromArrayLIHS(existingLastAction));
                        
                        ix = d_currentBehavior.getMembers().size();
                    }
                    else
                    {
                        ix = d_currentBehavior.indexOf(d_insertAfterAction) + 1;
                    }
                    
                    AddObject.add(md, d_currentBehavior, ix, 
                        new IBehaviorAction[] { newAction });
                    
                    Undo.end(md);
                }
                
                // Clears the builder's inputs after the add; this is not reached when the user
                // declines the replacement.
                reset();
            }
        };
        
        UIHook.run(c, "ABehaviorActionBuilder.commit", op, UIHook.RETAIN_MODELESS_OPS);

        firePropChanged(COMMITTED);
    }
}
