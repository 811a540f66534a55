/*
 * Models one floor level as a geometry group holding a working elevation, optional lower and upper
 * Z filter bounds, and a working group that defaults to the floor itself. Changes to the elevation
 * or filter tell the domain's floor composite to rebuild its clipping regions. Property get/set
 * maps three property keys onto these values. Serialization appends the topology of every nested
 * egress object after the default fields and reads it back in member order, choosing by file
 * version which group's members to read through. Floors found nested inside this one can be moved
 * out to the top floor node.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Sets;

public class Floor extends GeomComposite<ICompElement> implements ICompElement,
    IRestorable {
    static final long serialVersionUID = 1L; // don't change it

    /**
     * Event key raised on the old group, on this floor and on the new group when the working group
     * changes.
     */
    public static final Object WORKING_GROUP_CHANGED =
        "Floor.WORKING_GROUP_CHANGED";

    /**
     * Sentinel meaning the filter's lower bound is this floor's own elevation. It is recognised by
     * identity, not by value, and is never stored, because setZFilter maps it to null and
     * getZFilter maps null back to it.
     */
    public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NaN,
                                                    SI.METER);

    /**
     * Sentinel meaning the upper bound is the next floor up; it is handled the same way as
     * CURR_FLOOR.
     */
    public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.NaN,
                                                    SI.METER);

    // props
    public static final Object WORKING_Z = "Floor.WORKING_Z";

    public static final Object ZMIN_FILTER = "Floor.ZMIN_FILTER";

    public static final Object ZMAX_FILTER = "Floor.ZMAX_FILTER";

    /**
     * The parent's property set followed by visibility and the three floor properties, in
     * insertion order.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES,
                                                     new Object[] {
        MerlinData.VISIBILITY, WORKING_Z, ZMIN_FILTER,
        ZMAX_FILTER
    });

    private UnitDouble d_defWorkingZ;

    private UnitDouble d_zminFilter;

    private UnitDouble d_zmaxFilter;

    /**
     * Set to this floor by the constructor; it can become null through setWorkingGeomGroup(null).
     */
    @SkipDep
    private GeomComposite<ICompElement> d_workingNavGroup;

    /**
     * Creates a new <code>Floor</code> instance.
     *
     * @param defWorkingZ a <code>UnitDouble</code> value
     */
    public Floor(final UnitDouble defWorkingZ) {
        this(null, defWorkingZ);
    }


    /**
     * Creates a new <code>Floor</code> instance.
     *
     * @param name a <code>String</code> value
     * @param defWorkingZ a <code>UnitDouble</code> value
     */
    public Floor(final String name, final UnitDouble defWorkingZ) {
        super(name);

        d_defWorkingZ = defWorkingZ;
        d_workingNavGroup = this;
    }

    @SuppressWarnings("CastToConcreteClass")
    private void readObject(final ObjectInputStream in)
    throws IOException, ClassNotFoundException {

        in.defaultReadObject();

        // Streams from versions between 0009 and 0012 read the topology through the working
        // group's members, and later ones through this floor's own deep members. Members must be
        // visited in the same order writeObject used, or the topology data would be read into the
        // wrong objects.
        if (in instanceof MerlinOIS) {
            if (MerlinOIS.isBetween(in, MerlinIO.Version.VER_0009, MerlinIO.Version.VER_0012)) {
                for (IEgressObj obj : d_workingNavGroup.getDeepMembers(IEgressObj.class)) {
                    obj.readTopology(in);
                }

            } else if (MerlinOIS.isSameOrLater(in, MerlinIO.Version.VER_0012)) {
                for (IEgressObj obj : this.getDeepMembers(IEgressObj.class)) {
                    obj.readTopology(in);
                }
            }
        }
    }


    /**
     * After the default fields, writes each nested egress object's topology in getDeepMembers
     * order, which readObject must follow when reading it back.
     */
    private void writeObject(final ObjectOutputStream out)
    throws IOException {

        out.defaultWriteObject();

        // save the topology of all members
        for (final IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.writeTopology(out);
        }
    }


    @Override
    public String getName() {
        String name = super.getName();
        // An unnamed floor shows its working elevation in the domain's length unit, or in meters
        // when the floor is not attached to a domain.
        if (name == null) {
            final MerlinData md = (MerlinData)getDomain();
            final Unit lu = md != null
                            ? md.getUnitSystem().getLength()
                            : SI.METER;
            name = String.format(Intl.intl("Floor %s"),
                                 Global.format(d_defWorkingZ.convert(lu)));
        }
        return name;
    }

    /**
     * Returns only the stored name, which is null for floors named by their elevation.
     */
    public String getBaseName() {
        return super.getName();
    }


    public void setWorkingGeomGroup(
        final GeomComposite<ICompElement> group) {
        if (d_workingNavGroup == group) {
            return;
        }

        // Events for the old group, this floor and the new group are raised between pauseUpdates
        // and resumeUpdates; a null old or new group is skipped.
        pauseUpdates();
        if (d_workingNavGroup != null) {
            d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
        }

        d_workingNavGroup = group;

        changedEvt(WORKING_GROUP_CHANGED);

        if (d_workingNavGroup != null) {
            d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
        }
        resumeUpdates();
    }

    public GeomComposite<ICompElement> getWorkingGeomGroup() {
        return d_workingNavGroup;
    }


    public UnitDouble getWorkingZ() {
        return d_defWorkingZ;
    }


    public void setWorkingZ(final UnitDouble workingZ) {
        d_defWorkingZ = workingZ;

        // Clipping regions depend on the heights of neighbouring floors, so any elevation change
        // makes them stale.
        invalidateClippingRegion();

        changedEvt();
    }


    public UnitDouble[] getZFilter() {
        final UnitDouble min = d_zminFilter == null
                         ? CURR_FLOOR
                         : d_zminFilter; // default
        final UnitDouble max = d_zmaxFilter == null
                         ? NEXT_FLOOR
                         : d_zmaxFilter; // default
        return new UnitDouble[] { min, max };
    }


    public void setZFilter(final UnitDouble zMin,
                           final UnitDouble zMax) {
        // Passing a sentinel stores null, which restores the default for that bound. Any other
        // value becomes a fixed bound, even a real value equal to the floor's elevation.
        d_zminFilter = (zMin == CURR_FLOOR)
                       ? null
                       : zMin; // null is default
        d_zmaxFilter = (zMax == NEXT_FLOOR)
                       ? null
                       : zMax; // null is default

        invalidateClippingRegion();

        changedEvt();
    }

    private void invalidateClippingRegion() {
        // A detached floor has no composite to notify; once invalidated, the regions are rebuilt
        // on the next request.
        if (getDomain() != null) {
            ((MerlinData)this.getDomain()).floors.invalidateClippingRegions();
        }
    }


    /**
     * Sets this object to have the equivalent (identical) properties as
     * nn.  This is NOT a union, but rather is a duplication.
     *
     * @param nn an <code>Object</code> value
     */
    @Override
    public void restoreFrom(final Object nn) {
        pauseUpdates();
        super.restoreFrom(nn);

        final Floor floor = (Floor)nn;
        // getZFilter returns the sentinels for unset bounds and setZFilter turns them back into
        // null, so the copy keeps default bounds as defaults instead of fixing them.
        setWorkingGeomGroup(floor.getWorkingGeomGroup());
        setWorkingZ(floor.d_defWorkingZ);

        final UnitDouble[] filter = floor.getZFilter();
        setZFilter(filter[0], filter[1]);

        resumeUpdates();
    }


    @Override
    public Set<Object> getPropTypes(final int options) {
        // When MerlinUtil.test matches options against 1, the full floor property set is returned;
        // otherwise the parent decides.
        if (MerlinUtil.test(options, 1)) {
            return PROP_TYPES;
        }
        return super.getPropTypes(options);
    }


    @Override
    public Object getProperty(final Object property) {
        // Keys are compared by identity, so only the constants declared here match.
        if (property == WORKING_Z) {
            return getWorkingZ();
        } else if (property == ZMIN_FILTER) {
            return getZFilter()[0];
        } else if (property == ZMAX_FILTER) {
            return getZFilter()[1];
        }
        return super.getProperty(property);
    }


    @Override
    public <T> void setProperty(final Object property,
                                final T value) {
        if (property == WORKING_Z) {
            setWorkingZ((UnitDouble)value);
        } else if (property == ZMIN_FILTER) {
            // Setting one bound passes the other's current value through. For example, setting
            // ZMIN_FILTER to 2 m with no upper bound calls setZFilter(2 m, NEXT_FLOOR), which
            // leaves the upper bound null.
            setZFilter((UnitDouble)value, getZFilter()[1]);
        } else if (property == ZMAX_FILTER) {
            setZFilter(getZFilter()[0], (UnitDouble)value);
        } else {
            super.setProperty(property, value);
        }
    }

    public void repairBrokenFloors(FloorComposite topFloorNode) {
        // The deep members are copied first because each move changes the tree being walked. Every
        // floor found at any depth below this one is detached from its parent and added to
        // topFloorNode, and a floor whose parent can't be found aborts with a RuntimeException.
        Collection<Floor> brokenFloors = new ArrayDeque<>(getDeepMembers(Floor.class));
        for (Floor f : brokenFloors) {
            System.out.println("Moving floor to Floors node: " + f.toString());
            Composite<ICompElement> parent = Composite.findParent(this, f);
            if (parent != null) {
                parent.remove(f);
                topFloorNode.add(f);
            } else {
                throw new RuntimeException("Unable to repair floor grouping error.");
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Floor[name=\"%s\", z=%s]", getName(), d_defWorkingZ.toString());
    }

}
