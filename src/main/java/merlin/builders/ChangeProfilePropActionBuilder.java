/*
 * Holds a chosen profile property and the value to assign to it, and builds a ChangeProfileProp
 * action from that pair. The constructor starts the value at the property's default. It also
 * registers a listener on the application's data events: when objects are removed from the model,
 * the listener finds which of them the current value refers to and clears those references through
 * RemoveValueRef.
 */
package merlin.builders;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;

public class ChangeProfilePropActionBuilder extends ABehaviorActionBuilder {

    private final IEventObserver d_updateRefsToRemovedListener;
    private final IDirectDependent<MerlinData> d_updateRefsToRemoved;

    public ChangeProfilePropActionBuilder(MerlinData md) {
        // super is given a filter that accepts PROFILE_PROP. The next line then seeds VALUE with
        // the default of whichever property is current.
        super(md, Filters.accept(ChangeProfileProp.PROFILE_PROP));
        set(ChangeProfileProp.VALUE, get(ChangeProfileProp.PROFILE_PROP).defVal);

        // Clear references in the current value to objects removed from the model
        d_updateRefsToRemoved = new RemoveValueRef(this);
        // On removals, the listener snapshots the dependencies of d_updateRefsToRemoved over the
        // removed set. It keeps only targets whose source is that RemoveValueRef and that were
        // themselves removed, then replaces each one with null. For example, if the value is an
        // object X and X is removed, X is found and replaceDependency(md, X, null) sets VALUE to
        // null.
        d_updateRefsToRemovedListener = (events) -> {
            IEventRecord<IMerlinObj> objEvts = events.getEvents(IMerlinObj.class);
            if (objEvts.hasRemovedObjs()) {
                Set<IMerlinObj> removedObjs = objEvts.getRemovedObjs();
                MerlinDepSnapshot deps = new MerlinDepSnapshot(removedObjs);
                deps.takeSnapshot(d_updateRefsToRemoved);
                Set<Object> removedRefs = deps.getTargets(RemoveValueRef.class, (src) -> src == d_updateRefsToRemoved,
                        Object.class, removedObjs::contains);
                for (Object ref : removedRefs) {
                    d_updateRefsToRemoved.replaceDependency(md, ref, null);
                }
            }
        };
        // The listener is attached to the application's data events, not to those of the md
        // argument.
        MerlinApp.getAppData().getEvents().addObserver(d_updateRefsToRemovedListener);
    }

    private static class RemoveValueRef implements IDirectDependent<MerlinData> {

        @SkipDep
        private final ChangeProfilePropActionBuilder d_props;

        private RemoveValueRef(ChangeProfilePropActionBuilder props) {
            d_props = props;
        }

        /**
         * Properties implementing IProfileProp report the dependencies held inside the value. The
         * value itself is always added as a weak link, so a value that is itself a removed object
         * is also found.
         */
        public void takeDepSnapshot(DepList deps) {
            Object currVal = d_props.get(ChangeProfileProp.VALUE);
            IPropertySet.Prop<?> prop = d_props.get(ChangeProfileProp.PROFILE_PROP);
            if (prop instanceof OccProfile.IProfileProp pprop) {
                pprop.takeValueDepSnapshot(currVal, deps);
            }
            deps.add(DLink.WEAK, currVal);
        }

        @Override
        public void replaceDependency(MerlinData md, Object old, Object replacement) {
            IPropertySet.Prop<?> prop = d_props.get(ChangeProfileProp.PROFILE_PROP);
            Object currVal = d_props.get(ChangeProfileProp.VALUE);
            if (prop instanceof OccProfile.IProfileProp pprop) {
                Object newVal = pprop.replaceValueDependency(md, currVal, old, replacement);
                d_props.set(ChangeProfileProp.VALUE, newVal);
            } else if (old == currVal) {
                d_props.set(ChangeProfileProp.VALUE, replacement);
            }
        }

    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        super.set(prop, val);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new ChangeProfileProp(get(ChangeProfileProp.PROFILE_PROP), get(ChangeProfileProp.VALUE));
    }

    @Override
    protected void reset() {

    }

    /**
     * Valid as soon as a profile property is chosen, even if VALUE is null after a cleared
     * reference.
     */
    @Override
    public boolean isValid() {
        return get(ChangeProfileProp.PROFILE_PROP) != null;
    }

    @Override
    protected String getName(MerlinData md) {
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

}
