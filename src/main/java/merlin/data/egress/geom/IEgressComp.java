package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import merlin.data.PredefTags;
import merlin.data.egress.IEgressObj;
import merlin.io.inferno.IInfernoComp;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public interface IEgressComp extends IEgressObj, IInfernoComp {

    static final int MODELID_NON_BOUNDARY = 0;
    /**
     * Model ids below MODELID_CUSTOM_BEGIN are reserved for the two built-in kinds.
     */
    static final int MODELID_BOUNDARY = 1;
    static final int MODELID_CUSTOM_BEGIN = 100;

    /** Tag current occupants in room. */
    public static final IPropertySet.Prop<Set<String>> OCC_TAGS =
                    new IPropertySet.Prop<Set<String>>("IEgressOccupiable.Tags", Collections.<String>emptySet());
    /** Same as OCC_TAGS but does not include predefined tags. */
    public static final IPropertySet.Prop<Set<String>> CUSTOM_OCC_TAGS =
                    new IPropertySet.Prop<Set<String>>("IEgressOccupiable.Tags", Collections.<String>emptySet());

    public static enum ConflictType {
        /** Only connector edges conflict, but we allow it. */
        EDGE,
        /** Creates non-manifold geometry and we don't allow it. */
        NON_MANIFOLD
    };

    //////////////
    // REGION: Properties' accessors

    /**
     * Get this object's fill color.
     */
    public Color getColor();

    /**
     * Set the fill color for this object.
     */
    public void setColor(Color fillColor);

    /**
     * Get the opacity for this object.
     *
     * @return opacity in [0,1] range
     */
    public float getOpacity();

    /**
     * Set the opacity for this object between 0 and 1. 1 is fully opaque, 0 is fully transparent.
     */
    public void setOpacity(float trans);

    //////////////
    // REGION: Methods

    /** Get all connectors attached to this object **/
    public void getConnectors(Collection<? super IEgressConnector> connectors_out);

    /** Get other objects in scene geometrically conflicting with this object. */
    public Collection<Pair<IEgressComp, ConflictType>> getConflicts();

    public boolean isEnabled();

    public Point3d astarGetTestPoint();

    public Set<String> getOccTags();

    public void setOccTags(final Set<String> tags);

    /**
     * Returns the original set when it holds no predefined tags. Otherwise it returns a new
     * insertion-ordered copy with them removed.
     */
    public default Set<String> getCustomOccTags() {
        Set<String> tags = getOccTags();
        Predicate<String> filter = Filters.reject(PredefTags.NAMES);
        if (tags.stream().anyMatch(filter.negate())) {
            return tags.stream().filter(filter).collect(Collectors.toCollection(
                            () -> new LinkedHashSet<String>()));
        } else {
            return tags;
        }
    }

    /**
     * Predefined tags already present are always kept and are placed first. Passing an empty set
     * leaves only them, and calls setOccTags only if something is actually removed.
     */
    public default void setCustomOccTags(Set<String> tags) {
        Set<String> currTags = getOccTags();
        Set<String> currPredefTags = theUtil.filter(currTags, Filters.accept(PredefTags.NAMES));
        if (!currPredefTags.isEmpty() && !tags.isEmpty()) {
            Set<String> newTags = new LinkedHashSet<String>(currPredefTags.size() + tags.size());
            newTags.addAll(currPredefTags);
            newTags.addAll(tags);
            setOccTags(newTags);
        } else if (!currPredefTags.isEmpty()) {
            if (currPredefTags.size() != currTags.size()) {
                setOccTags(new LinkedHashSet<String>(currPredefTags));
            }
        } else {
            setOccTags(tags);
        }
    }
}
