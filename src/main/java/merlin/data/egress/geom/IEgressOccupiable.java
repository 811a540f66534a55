package merlin.data.egress.geom;

import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/**
 * Components that can be occupied.
 */
public interface IEgressOccupiable extends IEgressComp {

    /**
     * Value of Property AREA.
     */
    public static final Object AREA = createAreaKey();

    /**
     * Value of Property OCC_COUNT.
     */
    public static final Object OCC_COUNT = createOccCountKey();

    /**
     * Value of Property SPEED_MODIFIER.
     */
    public static final IPropertySet.Prop<SpeedModifier> SPEED_MODIFIER = new IPropertySet.Prop(
        "IEgressOccupiable.SPEED_MODIFIER", SpeedModifier.IDENTITY);

    /**
     * Event constant indicating that the occupancy has changed.
     */
    public static final Object OCCUPANCY_CHANGED = createOccupancyChangedKey();

    /**
     * The key values are plain strings, so they compare equal by value as well as by identity.
     */
    private static Object createAreaKey() {
        return "IEgressOccupiable.AREA";
    }

    private static Object createOccCountKey() {
        return "IEgressOccupiable.OCC_COUNT";
    }

    private static Object createOccupancyChangedKey() {
        return "IEgressOccupiable.OCCUPANCY_CHANGED";
    }

    /**
     * @return the area of the walkable area in the room geometry.
     */
    public UnitDouble getArea();

    /**
     * @return the occupancy for the Component.
     * 
     * @see #getArea()
     */
    public Occupancy getOccupancy();

    /**
     * @return true if p is a valid location for an occupant of this component.
     */
    public boolean isWalkable(Point3d p);

    /**
     * @return true if occupants are allowed to occupy this component.
     */
    public boolean getOccupantsAllowed();

    /**
     * @return all of the Agents that are currently occupying this component.
     */
    public Set<EgressAgent> getOccupants();

    /**
     * Return all the Waypoints that are currently targeting this IEgressOccupiable as a destination.
     */
    public Set<GotoWaypoint> getWaypoints();

    /**
     * @return total occupancy limit.
     */
    public IOccCount getCapacity();

    /**
     * set total occupancy limit for this room.
     */
    public void setCapacity(IOccCount count);

    /**
     * @return true if occupancy limits should be enforced for this room.
     */
    public boolean getCapacityEnabled();

    /**
     * set whether or not occupancy limits should be enforced for this room.
     */
    public void setCapacityEnabled(boolean enabled);

    /**
     * Return the model being used by this IEgressOccupiable component.
     */
    public Model getModel();

    /**
     * @return a Predicate that can be used to filter the Edges returned by an earlier call to {@link Model#getEdges(boolean)}
     * to yield the set of boundary Edges for this IEgressOccupiable when included in an EgressModel.
     */
    public default Predicate<Edge> getBoundaryEdgeFilter() {
        // boundary edges have faces and belong to group 1
        return edge -> !edge.faces.isEmpty() && edge.partOfGroup(1);
    }

    /**
     * @return true if the Model of this IEgressOccupiable should be cached between different operations that use it (e.g.,
     * for EgressModels).
     */
    public boolean isModelCached();

    @Override
    public IGeomNode getGeom();

}
