/*
 * Behavior action that refers to an occupant group in one of two modes, join or lead, chosen by
 * the public type field. Its display name is built from the type and the group's name, so names
 * set through the property interface are discarded. Property editing exposes the name and the
 * group, while the type comes from the constructor or the field. The action is immediate and
 * neither terminal nor required to be last.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class JoinOccGroup extends AMerlinObj implements IBehaviorAction {

    static final long serialVersionUID = 1L;

    private OccGroupObj d_group;

    /**
     * Public and mutable; getName switches on it and surrogateEquals compares it, but it is not in
     * PROP_TYPES.
     */
    public Type type;

    public static enum Type {
        JOIN_GROUP,
        LEAD_GROUP
    }

    /**
     * Group property key, defaulting to null; compared by reference in getProperty and
     * setProperty.
     */
    public static final IPropertySet.Prop<OccGroupObj> PROP_GROUP = new IPropertySet.Prop<>("JoinOccGroup.GROUP", null);

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, PROP_GROUP);

    public JoinOccGroup(final OccGroupObj group, final Type type) {
        this.d_group = group;
        this.type = type;
    }

    @Override
    public boolean surrogateEquals(final Object comparable) {
        if (comparable == this) {
            return true;
        }
        // Needs the exact same class; then the type must match and the groups must be equal by
        // theUtil.equal.
        if (comparable == null || !comparable.getClass().equals(this.getClass())) {
            return false;
        }
        final JoinOccGroup jog = (JoinOccGroup) comparable;
        return this.type == jog.type && theUtil.equal(this.d_group, jog.d_group);
    }

    @Override
    public Set<Object> getPropTypes(final int options) {
        return PROP_TYPES;
    }

    @Override
    public <T> void setProperty(final Object property, final T value) {
        // NAME goes to setName, which discards it; unknown keys are ignored.
        if (property == NamedMerlinObj.NAME) {
            this.setName((String) value);
        } else if (property == PROP_GROUP) {
            this.setGroup((OccGroupObj) value);
        }
    }

    /**
     * Stores the group without firing a change event.
     */
    public void setGroup(final OccGroupObj value) {
        this.d_group = value;
    }

    @Override
    public Object getProperty(final Object property) {
        if (property == NamedMerlinObj.NAME) {
            return this.getName();
        } else if (property == PROP_GROUP) {
            return this.getGroup();
        } else {
            return ICompElement.NOT_SUPPORTED;
        }
    }

    public OccGroupObj getGroup() {
        return this.d_group;
    }

    @Override
    public String getName() {
        // E.g. a LEAD_GROUP action on a group named Exit gives "Lead Group <Exit>"; any other type
        // uses the Join wording, and a null group drops the bracketed part.
        switch (this.type) {
            case LEAD_GROUP:
                return this.d_group != null ? String.format(Intl.intl("Lead Group <%s>"), this.d_group.getName())
                        : Intl.intl("Lead Group");
            default:
                return this.d_group != null ? String.format(Intl.intl("Join Group <%s>"), this.d_group.getName())
                        : Intl.intl("Join Group");
        }
    }

    /**
     * Names are always derived in getName, so any name given is discarded.
     */
    @Override
    public void setName(final String name) {
    }

    @Override
    public void restoreFrom(final Object obj) {
        if (!(obj instanceof JoinOccGroup)) {
            return;
        }
        final JoinOccGroup jog = (JoinOccGroup) obj;
        // Copies only the group from the snapshot, inside paused updates.
        this.pauseUpdates();
        this.setGroup(jog.d_group);
        this.resumeUpdates();
    }

    @Override
    public JoinOccGroup getRestoreObj() {
        // The clone is the snapshot later passed to restoreFrom.
        return (JoinOccGroup) this.clone();
    }

    @Override
    public boolean mustBeLast() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

}
