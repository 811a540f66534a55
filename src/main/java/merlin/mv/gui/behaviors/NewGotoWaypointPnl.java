/*
 * Builds the editing panel for a go-to-waypoint action. It has a location row and an
 * arrival-radius row between the behavior and action-creation sections. The location editor is a
 * RoomLocPanel given two lambdas. One reads the builder's destination location, and the other
 * writes the room, normal and point back through setWaypointDest. That editor listens on
 * DEST_CHANGED by itself. The outer panel is registered for ARRIVE_RADIUS_CHANGED and keeps only
 * the radius field in step.
 */
package merlin.mv.gui.behaviors;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.MerlinUDF;
import merlin.mv.gui.RoomLocPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class NewGotoWaypointPnl extends ANewBehaviorActionPnl<GotoActionBuilder>
{

    private static final long serialVersionUID = 1L;

    /**
     * The radius field starts at 0 and is passed through initValueField so the base panel treats
     * it as one of its value fields.
     */
    private final MerlinUDF d_radiusFld = initValueField(new MerlinUDF(0));

    public NewGotoWaypointPnl()
    {
        super(GotoActionBuilder.ARRIVE_RADIUS_CHANGED);

        d_radiusFld.setColumns(8);

        final guiPanel waypointLocPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(waypointLocPnl);
        // The setter lambda receives the chosen room, surface normal and point, and passes all
        // three to setWaypointDest.
        gb.addRow(Intl.intl("Location:"),
                new RoomLocPanel<>(
                        (GotoActionBuilder props, IEgressOccupiable room, Vector3d norm, UnitPoint3D p) -> props.setWaypointDest(room, norm, p),
                        props -> props.getDestLoc(),
                        GotoActionBuilder.DEST_CHANGED));

        final guiPanel waypointArrivePnl = new guiPanel();
        gb = new GridBagHelper(waypointArrivePnl);
        gb.addRow(Intl.intl("Arrival Radius:"), d_radiusFld);

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(waypointLocPnl);
        addSeparator();
        addSection(waypointArrivePnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    protected void updateFromProps(final GotoActionBuilder props)
    {
        // Fills the radius field from the builder's arrival radius.
        d_radiusFld.setValue(props.getArriveRadius());
    }

    @Override
    protected void updateToProps(final GotoActionBuilder props)
    {
        // The field value is cast to UnitDouble, the type the builder's setArriveRadius takes.
        props.setArriveRadius((UnitDouble) d_radiusFld.getValue());
    }
}
