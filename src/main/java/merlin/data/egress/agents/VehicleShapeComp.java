/*
 * Holds the defined vehicle shapes as a composite and makes sure it ends up holding a wheelchair
 * and a bed whenever it is built with the no-argument constructor, reset, or loaded from a source
 * that yields no elements. The named constructor gives an empty group, and newGroup uses it, so
 * subgroups start without defaults. Loading and resetting run between pauseUpdates and
 * resumeUpdates, so the clearing and the re-adding of defaults happen inside one paused span.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TypeFilter;

/**
 * The {@link Composite} that holds all defined vehicle shapes.
 */
public class VehicleShapeComp extends Composite<VehicleShape> {
    static final long serialVersionUID = 1L;

    /**
     * Make default {@link VehicleShapeComp}.
     */
    public VehicleShapeComp() {
        // Chaining to the named constructor first gives an empty composite, so addDefault adds
        // exactly two shapes here.
        this(Intl.intl("Vehicle Shapes"));
        addDefault();
    }

    /**
     * Make new empty {@link VehicleShapeComp}.
     * @param name the name of the group
     */
    public VehicleShapeComp(String name) {
        super(name);
    }

    /**
     * Built from VehicleShape and VehicleShapeComp, so both single shapes and nested shape groups
     * are named to the filter.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(VehicleShape.class,
            VehicleShapeComp.class);

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new VehicleShapeComp(name);
    }

    /**
     * Adds the default vehicle shapes (a wheelchair and a bed).
     */
    public void addDefault() {
        // Polygon and attached-agent positions come from the defVal of descriptor constants and
        // are cast to the types setProperty receives.
        VehicleShape defaultWheelchair = new VehicleShape();
        defaultWheelchair.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Wheelchair"));
        defaultWheelchair.setProperty(VehicleShape.PROP_POINTS,
                (IPolygon) VehicleShape.PROP_POINTS_DEFAULT_WHEELCHAIR.defVal);
        defaultWheelchair.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS,
                (Point3d[]) VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR.defVal);
        defaultWheelchair.setProperty(VehicleShape.PROP_ANIM_TAGS, VehicleShape.AnimType.WHEELCHAIR.tags);
        defaultWheelchair.setProperty(VehicleShape.PROP_MODEL,
                new ResourceAvatar("props/Wheelchair/Wheelchair.bea"));
        // wheelchairs don't allow lateral movement
        defaultWheelchair.setProperty(VehicleShape.PROP_ALLOW_LATERAL, false);
        add(defaultWheelchair);

        // Built the same way as the wheelchair but with the two-nurse bed polygon and positions,
        // plus an avatar offset.
        VehicleShape defaultBed = new VehicleShape();
        defaultBed.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Bed"));
        defaultBed.setProperty(VehicleShape.PROP_POINTS,
                (IPolygon) VehicleShape.PROP_POINTS_DEFAULT_BED_TWO_NURSES.defVal);
        defaultBed.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS,
                (Point3d[]) VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES.defVal);
        defaultBed.setProperty(VehicleShape.PROP_ANIM_TAGS, VehicleShape.AnimType.BED.tags);
        defaultBed.setProperty(VehicleShape.PROP_MODEL,
                new ResourceAvatar("props/HospitalBed02/HospitalBed02.bea"));
        // The PROP_OCCAVATAR_OFFSET value is (-0.15, 0, 0.9) in metres; the wheelchair sets none.
        defaultBed.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET,
                new UnitPoint3D(-0.15, 0, 0.9, SI.METER));
        // beds allow lateral movement
        defaultBed.setProperty(VehicleShape.PROP_ALLOW_LATERAL, true);
        add(defaultBed);
    }

    /**
     * Loads from the given {@link VehicleShapeComp}, adding the default shapes if the
     * result is empty.
     * @param vShapeComp the {@link VehicleShapeComp} to load from
     */
    public void loadFrom(VehicleShapeComp vShapeComp) {
        // Pausing first keeps the load and any default re-adding inside one update span.
        pauseUpdates();
        super.loadFrom(vShapeComp);
        // For example, loading from a composite with no shapes leaves this one holding the two
        // defaults rather than nothing.
        if(isEmpty()) {
            addDefault();
        }
        resumeUpdates();
    }

    @Override
    public void loadFrom(Composite<VehicleShape> obj) {
        // The assert only runs with assertions enabled; otherwise a wrong type fails at the cast
        // with ClassCastException.
        assert obj instanceof VehicleShapeComp;
        loadFrom((VehicleShapeComp)obj);
    }

    @Override
    public void reset() {
        pauseUpdates();
        super.reset();
        // Defaults are added after super.reset, so a reset composite holds exactly the two default
        // shapes.
        addDefault();
        resumeUpdates();
    }

    @Override
    public Object getProperty(Object property) {
        // Matched by identity, so the name is answered from the composite's own name rather than
        // from a child.
        if(property == VehicleShape.PROP_NAME)
            return getName();
        return super.getProperty(property);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Vehicle Shape Group");
    }
}
