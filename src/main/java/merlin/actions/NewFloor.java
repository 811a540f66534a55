/*
 * Adds a floor at a chosen height. run opens a modeless dialog and puts the model view into point
 * picking, so each picked point's z is copied into the dialog's location field. Pressing OK
 * records the auto-resort choice and queues an operation that calls createFloor under a write
 * lock, inside one undo step. createFloor adds the floor, reorders the floor list by working z,
 * can reassign nearby egress components, and can make the new floor active. OK, Cancel and Close
 * all end point picking.
 */
package merlin.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewFloorDlg;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.ZPickListener;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class NewFloor
    extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.intl("New Floor..."));
    
    /**
     * Kept on the single UI_HOOK instance, so each dialog starts with the auto-resort choice made
     * the last time OK was pressed.
     */
    private boolean d_resortComps = true;
    
    @Override
    public void run(final MerlinApp app, final MerlinData md)
    {
        final ModelView mv = app.getModelView();
        final NewFloorDlg dlg = new NewFloorDlg(app.getMainFrame());
        dlg.setAutoResort(d_resortComps); //default to previous
        final IPointPickListener pickListener = new ZPickListener()
        {
            final Set<UnitDouble> pickedHeights = new HashSet<UnitDouble>();
            
            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
            {
                // Only the height of the picked point is used, and each pick overwrites the
                // previous location.
                dlg.setFloorLoc(p.zu());
            }
            
            @Override
            public void stopPicking()
            {
            }
        };
        
        dlg.addDlgListener(new AbstractDlgListener(){
            
            @Override
            public void okPressed()
            {
                // Stored before creating the floor so that the next dialog opened from this
                // instance defaults to this choice.
                d_resortComps = dlg.getAutoResort();
                createFloorOp(null, md, dlg.getFloorLoc(), dlg.setActive(), d_resortComps);
                mv.stopChoosingPoints();
            }

            @Override
            public void cancelPressed()
            {
                mv.stopChoosingPoints();
            }

            @Override
            public void closePressed()
            {
                mv.stopChoosingPoints();
            }
            
        });
        dlg.doModeless();
        
        // Picking starts only after the modeless dialog is shown, and it runs through md.ui.
        md.ui(() ->
        {
            mv.startChoosingPoints(pickListener);
        });
        
    }
    
    /**
     * Wraps creation in an anonymous operation run through UIHook.run with a null component. The
     * write lock stays held across Undo.begin and Undo.end, so the added floor, the reordering,
     * any component moves and the activation all form one undo step.
     */
    private static void createFloorOp(Component c, MerlinData md, final UnitDouble loc, final boolean setActive, final boolean resortComps)
    {
        final AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                try (final MerlinData.WriteLock lock = md.lockWrite())
                {
                    Undo.begin(Intl.intl("New Floor"));
                    NewFloor.createFloor(md, loc, setActive, resortComps);
                    Undo.end(md);
                }                
            }
        };
        
        UIHook.run(c, "NewFloor.createFloorOp", op, 0);
    }
    
    public static Floor createFloor(MerlinData md, UnitDouble loc, boolean setActive, boolean resortComponents) 
    {
        final Floor newFloor = new Floor(loc);
        
        // The restore entry is recorded before the add, so undoing returns the floor list to its
        // earlier contents.
        Undo.insertUndoEntry_restore(md, md.floors);
        
        md.floors.add(newFloor);
        
        //resort
        ReorderGroupOp reorderOp = new ReorderGroupOp(md.floors, new ArrayList<Floor>(md.floors.getMembers(Floor.class)), sortFloors(md));
        Undo.insertEntry(md, reorderOp.perform());
        
        //
        // resort & assign components to new floor
        //
        if (resortComponents)
            resortEgressComponents(md, newFloor);
        
        //set it active
        if (setActive)
            SetActiveFloor.applyActiveFloor(md, newFloor);
        
        return newFloor;
    }
    
    private static List<Floor> sortFloors(MerlinData md)
    {
        // Sorts a copy by ascending working z. Collections.sort is stable, so floors at equal
        // heights keep their current relative order.
        final List<Floor> sorted = new ArrayList<>(md.floors.getMembers(Floor.class));
        Collections.sort(sorted, new Comparator<Floor>(){
            @Override
            public int compare(Floor o1, Floor o2)
            {
                return o1.getWorkingZ().compareTo(o2.getWorkingZ());
            }
        });
        
        return sorted;
    }
    
    private static void resortEgressComponents(MerlinData md, final Floor newFloor)
    {
        // The tolerance is zero. The assertion expects the new floor in slot 0, and slot 1 holds
        // the floor whose plane bounds the search, or null if there is none.
        final Floor[] surrFloors = md.floors.getSurroundingFloors(newFloor.getWorkingZ(), 0.0);
        assert(surrFloors[0] == newFloor);
        final Floor nextFloor = surrFloors[1];
        
        final Plane3d plane1 = getWorkingPlane(newFloor, -1);
        final Plane3d plane2 = nextFloor != null ? getWorkingPlane(nextFloor, 1) : null;
        
        //find all components affected by adding the new floor...
        final ConvexHull ch = nextFloor != null ? new ConvexHull(new Plane3d[]{plane1, plane2}) : new ConvexHull(new Plane3d[]{plane1});
        
        List<IEgressComp> components = new ArrayList<IEgressComp>();
        // Collects every IEgressComp the locator reports for the hull into components.
        md.geomLocation.getLocator().find(ch, new CollResult(components, IEgressComp.class), 3);
        //filter to only those that are in the hierarchy
        components = components.stream().filter((comp) -> { return md.hierarchy.isDescendent(md.floors, comp); }).collect(Collectors.toList());
        // Only the new floor is offered as a target when the components are re-sorted.
        FloorSortActions.resortComponents(md, components, Arrays.asList(newFloor));
    }
    
    //returns plane corresponding to the floor positioned with the appropriate direction
    private static Plane3d getWorkingPlane(Floor floor, double zHint)
    {
        // Builds the plane 0x + 0y + zHint*z + d = 0, with d = -zHint*Z + zHint*1e-6 and Z in
        // Geometry.LENGTH_UNIT. For Z = 3 and zHint = -1, this gives -z + 2.999999 = 0, which is z
        // = 3 - 1e-6 with a downward normal. For zHint = 1 it gives z = Z - 1e-6 with an upward
        // normal.
        final double offset = zHint * 1.0e-6;
        return new Plane3d(0, 0, zHint, (-zHint * floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) + offset));
    }
    

}
