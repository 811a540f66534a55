/*
 * Stores 3D-scene display settings, currently only the sketch grid spacing, in a private
 * `PropertySet` and fires `changedEvt` on each set or remove. `ALL` is the list that `reset` and
 * `restoreFrom` walk, so only those properties are cleared or copied. Restore snapshots wrap a
 * clone of the property set. `loadFrom` restores from another instance and takes over its results
 * id, all inside one pause/resume pair.
 */
package merlin.data;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Properties which control how the model is displayed in the 3d scene
 */
public class ViewProps extends AMerlinObj implements IPropertySet, IRestorable
{

    static final long serialVersionUID = 1L;

    /**
     * Any new property must also go into `ALL`, or `reset` and `restoreFrom` will ignore it.
     */
    public static final Prop<UnitDouble> SKETCH_GRID_SPACING =
            new Prop<>("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(0.5, SI.METER));

    public static final List<? extends Prop<UnitDouble>> ALL = Arrays.asList(SKETCH_GRID_SPACING);

    private final PropertySet d_props;

    /**
     * Takes the given set as it is; `getRestoreObj` uses this to wrap its cloned set.
     */
    private ViewProps(PropertySet props)
    {
        d_props = props;
    }

    public ViewProps()
    {
        d_props = new PropertySet();
    }

    @Override
    public <T> void set(Prop<T> prop, T val)
    {
        d_props.set(prop, val);
        changedEvt(prop);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop)
    {
        return d_props.isDefined(prop);
    }

    @Override
    public <T> void remove(Prop<T> prop)
    {
        d_props.remove(prop);
        changedEvt(prop);
    }

    @Override
    public <T> T get(Prop<T> prop)
    {
        return d_props.get(prop);
    }

    /**
     * Removes each listed property rather than clearing the whole set, and generates new results
     * ids. Properties not in `ALL` stay.
     */
    public void reset()
    {
        pauseUpdates();
        generateResultsIds();
        for (Prop<UnitDouble> prop : ALL)
            remove(prop);
        resumeUpdates();
    }

    public void loadFrom(ViewProps obj)
    {
        // Unlike `RestorableProperties.loadFrom`, the copying of the results id is also inside the
        // pause/resume pair.
        pauseUpdates();

        restoreFrom(obj);
        setResultsId(obj.getResultsId());

        resumeUpdates();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        // Any other type, including null, is ignored.
        if (!(obj instanceof ViewProps))
            return;
        ViewProps props = (ViewProps) obj;

        pauseUpdates();

        // Only properties listed in `ALL` are transferred; anything else in this object's set is
        // left as it was.
        for (Prop<UnitDouble> prop : ALL)
            setIfNotDefault(prop, props.get(prop));

        resumeUpdates();
    }

    @Override
    public Object getRestoreObj()
    {
        // Wraps `d_props.clone()` rather than `d_props` itself, so the snapshot does not hold this
        // object's own set.
        return new ViewProps(d_props.clone());
    }

}
