/*
 * Wires four callbacks into RoomLocFunc: record the picked room, normal and point; give the plane
 * through that point, normal to the room, that constrains the drag; turn the drag point into an
 * orientation; create the target if the builder is valid.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.OccTargetBuilder;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;

/**
 * Implementation of a tool that creates a new single target.
 * The location is picked in a room; dragging sets the orientation.
 */
public class NewSingleOccTargetTool extends MerlinTool<OccTargetBuilder> {
    
    public NewSingleOccTargetTool(ModelView mv) {
        
        super(mv, new RoomLocFunc<NewSingleOccTargetTool> (
                (tool, room, roomNormal, point) -> tool.props().setLocation(room, roomNormal, point),
                tool -> {

                    final Point3d loc = tool.props().get(OccTarget.LOCATION);
                    final Vector3d roomNorm = tool.props().get(OccTarget.ROOM_NORMAL);
                    // This plane holds drag snaps level with the picked location.
                    return new Plane3d(roomNorm, loc);
                },
                (tool, point) -> {

                    final Point3d loc = tool.props().get(OccTarget.LOCATION);
                    final Vector3d dir = Util3D.vector(loc, point);
                    // Only the horizontal direction counts, so z is cleared before normalising.
                    dir.z = 0.0;
                    // When the result is zero, for example with the cursor right over the
                    // location, the orientation keeps its previous value.
                    if (Util3D.safeNormalize(dir, 1e-9) != 0.0) {

                        // Angle from +X measured about +Z, so a drag toward +X gives zero.
                        final double orient = Util3D.angle(GeomConstants.VEC3D_XPOS, dir, GeomConstants.VEC3D_ZPOS);
                        tool.props().set(OccTarget.ORIENT, new UnitDouble(orient, Geometry.ANGLE_UNIT));
                    }
                },
                (tool, comp) -> {

                    // An invalid builder neither creates nor finishes, so the tool stays active.
                    if (tool.props().isValid()) {

                        tool.props().create(comp);
                        tool.finish();
                    }
                } )
        );
        clearSnapInfo();
    }
}
