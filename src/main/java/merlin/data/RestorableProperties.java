/*
 * Keeps a set of typed properties in a `PropertySet` and reports each change through `changedEvt`,
 * either for one property or, after `clear` and `merge`, with no argument. Snapshots for restoring
 * are clones with their own property-set copy. `restoreFrom` swaps the contents in through
 * `replace`, which is `clear` then `merge`. `loadFrom` also takes over the source's results id.
 */
package merlin.data;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class RestorableProperties extends AMerlinObj
        implements IRestorable, Cloneable, IPropertySet {
    static final long serialVersionUID = 1L;

    public PropertySet d_props = new PropertySet();


    /**
     * Unlike a bare `restoreFrom`, the copy ends up with the source's results id as well as its
     * properties.
     */
    public void loadFrom(RestorableProperties obj) {
        restoreFrom(obj);
        setResultsId(obj.getResultsId());
    }


    @Override
    public void restoreFrom(Object obj) {
        // Any other type, including null, leaves the properties untouched.
        if (!(obj instanceof RestorableProperties))
            return;
        RestorableProperties props = (RestorableProperties) obj;
        replace(props);
    }


    public void merge(RestorableProperties props) {
        d_props.merge(props.d_props);
        // Fires one change event with no property argument for the whole merge, not one per merged
        // property.
        changedEvt();
    }


    public void replace(RestorableProperties props) {
        // `clear` and `merge` each fire a change event, so both are bracketed by the pause/resume
        // pair.
        pauseUpdates();
        clear();
        merge(props);
        resumeUpdates();
    }


    @Override
    public RestorableProperties clone() {
        // `super.clone` copies the `d_props` reference, so without the next line the clone and
        // this object would share one property set.
        RestorableProperties props = (RestorableProperties) super.clone();
        props.d_props = d_props.clone();
        return props;
    }


    @Override
    public RestorableProperties getRestoreObj() {
        return clone();
    }


    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_props.set(prop, val);
        changedEvt(prop);
    }


    @Override
    public <T> void remove(Prop<T> prop) {
        d_props.remove(prop);
        changedEvt(prop);
    }


    public void clear() {
        d_props.clear();
        changedEvt();
    }


    public void reset() {
        // Unlike `clear`, this also generates new results ids.
        pauseUpdates();
        clear();
        generateResultsIds();
        resumeUpdates();
    }


    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.isDefined(prop);
    }


    @Override
    public <T> T get(Prop<T> prop) {
        return d_props.get(prop);
    }
}
