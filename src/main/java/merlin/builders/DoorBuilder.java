/*
 * Holds the inputs for placing a door: one click point or two drag points, width and depth limits,
 * an edge-angle limit and a force-as-exit flag. It finds a candidate door with EgressDoor.findDoor
 * and caches the result until any input changes. Each setter takes the lock, stores the value,
 * marks the cache dirty, fires its change key and releases, with no equality check. addDoor runs
 * an undoable operation that inserts the found door into the model. It subtracts the door's shape
 * from the room when the door sits inside a single room, advances the door name generator and
 * cleans up rooms produced by the subtraction.
 */
package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ICurve;

public class DoorBuilder extends MerlinProps {
   public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
   public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
   public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
   public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
   public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";

   private final MerlinData d_data;
   private UnitPoint3D d_p1 = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
   /**
    * Null means single-click placement around d_p1; once set, the search uses both points as a
    * drag.
    */
   private UnitPoint3D d_p2 = null;
   /**
    * Default minimum width is the maximum of the default occupant diameter curve, expressed in
    * inches.
    */
   private UnitDouble d_minWidth = new UnitDouble(((ICurve) OccProfile.PROP_DIAMETER.defVal).getMax().getValue(NonSI.INCH), NonSI.INCH);
   private UnitDouble d_maxWidth = new UnitDouble(32.0, NonSI.INCH);
   private UnitDouble d_maxDepth = new UnitDouble(10.0, NonSI.INCH);
   private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;
   private boolean d_forceAsExit = false;
   /**
    * Starts dirty so the first getSearchResult call performs a search.
    */
   private boolean d_doorSearchDirty = true;
   private EgressDoor.SearchResult d_doorSearch = null;


   public DoorBuilder(MerlinData data) {
      d_data = data;
   }


   public UnitDouble getMinWidth() {
      return d_minWidth;
   }

   public void setMinWidth(UnitDouble minWidth) {
      if (!lock())
         return;
      d_minWidth = minWidth;
      markSearchDirty();
      firePropChanged(WIDTH_CHANGED);
      release();
   }

   public UnitDouble getMaxWidth() {
      return d_maxWidth;
   }

   public void setMaxWidth(UnitDouble maxWidth) {
      if (!lock())
         return;
      d_maxWidth = maxWidth;
      markSearchDirty();
      firePropChanged(WIDTH_CHANGED);
      release();
   }

   public UnitDouble getMaxDepth() {
      return d_maxDepth;
   }

   public void setMaxDepth(UnitDouble maxDepth) {
      if (!lock())
         return;
      d_maxDepth = maxDepth;
      markSearchDirty();
      firePropChanged(DEPTH_CHANGED);
      release();
   }

   public boolean isForceAsExit() {
      return d_forceAsExit;
   }

   public void setForceAsExit(boolean forceAsExit) {
      if (!lock())
         return;
      d_forceAsExit = forceAsExit;
      markSearchDirty();
      firePropChanged(FORCEEXIT_CHANGED);
      release();
   }

   public UnitPoint3D getP1() {
      return d_p1;
   }

   public void setP1(UnitPoint3D p1) {
      if (!lock())
         return;
      d_p1 = p1;
      markSearchDirty();
      firePropChanged(LOC_CHANGED);
      release();
   }

   public UnitPoint3D getP2() {
      return d_p2;
   }

   public void setP2(UnitPoint3D p2) {
      if (!lock())
         return;
      d_p2 = p2;
      markSearchDirty();
      firePropChanged(LOC_CHANGED);
      release();
   }

   private void markSearchDirty() {
      d_doorSearchDirty = true;
      // Dropping the cached result along with setting the flag keeps a stale door from being
      // returned after any input changes.
      d_doorSearch = null;
   }


   public EgressDoor.SearchResult getSearchResult() {
      // A search runs only when the cache is dirty. A null result is cached too, since the flag is
      // cleared either way, so a failed search is not repeated until an input changes.
      if (d_doorSearchDirty) {
         if (d_p2 == null) {
            // Single-click search around p1. Lengths are converted to Geometry.LENGTH_UNIT and the
            // edge angle to radians, and the current door name is passed without advancing the
            // name generator.
            d_doorSearch = EgressDoor.findDoor(
                  d_data, d_p1.getPoint3dValue(Geometry.LENGTH_UNIT), d_data.doorNameGen.getCurrentName(),
                  d_forceAsExit,
                  d_minWidth.getValue(Geometry.LENGTH_UNIT),
                  d_maxWidth.getValue(Geometry.LENGTH_UNIT),
                  0.0,
                  d_maxDepth.getValue(Geometry.LENGTH_UNIT),
                  d_maxEdgeAngle.getValue(SI.RADIAN),
                  0);
         }// single-clicked
         else {
            Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
            Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
            // Drag search between the two points, passing half their distance; points 2 length
            // units apart pass 1.0.
            d_doorSearch = EgressDoor.findDoor(
                  d_data, p1, p2, d_data.doorNameGen.getCurrentName(),
                  d_forceAsExit,
                  d_maxEdgeAngle.getValue(SI.RADIAN),
                  p1.distance(p2) * 0.5,
                  0);
         }// click-drag
         d_doorSearchDirty = false;
      }
      return d_doorSearch;
   }

   public boolean isValidDoor() {
      // May trigger a search when the cache is dirty.
      return getSearchResult() != null;
   }

   public void addDoor(Component c) {
      // The result is captured once here, and the operation uses that captured door even if
      // builder inputs change before it runs. If no door was found, nothing is scheduled.
      EgressDoor.SearchResult searchResult = getSearchResult();
      if (searchResult != null) {
         AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
               // The write lock is held for the whole undo block and closed by try-with-resources.
               try (MerlinData.WriteLock lock = md.lockWrite()) {
                  Undo.begin(Intl.intl("New Door"));
                  Undo.insertUndoEntry_restoreSelection(md);

                  // Make the door a top-level object
                  List<EgressRoom> toClean = new ArrayList<>();
                  // Rooms created by the subtraction are collected so EgressRoom.cleanup can
                  // process them after the name is advanced.
                  addDoorToModel(md, searchResult, toClean::add);

                  // increment the next door name
                  d_data.doorNameGen.nextName();

                  // cleanup any empty rooms this door may have generated
                  EgressRoom.cleanup(md, toClean);

                  Undo.end(md);
               }
            }
         };
         UIHook.run(c, "DoorBuilder.addDoor", op, UIHook.RETAIN_MODELESS_OPS);
      }
   }


   private static EgressRoom toRoom(EgressDoor door) {
      // Wraps the door's geometry in an unnamed room so it can be used as the operand of the
      // subtraction.
      Model model = door.getDoorGeom().asModel();
      return new EgressRoom("", model);
   }// end of toRoom()

   private static void addDoorToModel(final MerlinData data, final EgressDoor.SearchResult searchResult,
                                      Consumer<? super EgressRoom> toClean) {
      // Subtract the door shape from the room
      if (!searchResult.door.isThin() && searchResult.door.getRoom1() == searchResult.door.getRoom2()) {
         // Disconnect all objects, since we're placing the door inside of one room
         for (IEgressObj obj : new ArrayList<>(searchResult.door.getConnections()))
            searchResult.door.disconnectFrom(obj);

         // Reached only for a non-thin door whose two rooms are the same room. Before this, the
         // door is disconnected from a copy of its connection list, because disconnectFrom changes
         // the original during iteration.
         EgressRoom subRoom = toRoom(searchResult.door);
         // Removes the door's shape from the room, passing new rooms to toClean. The door is then
         // added as a top-level component whether or not this branch ran.
         SubtractAction.subtract(MerlinApp.getApp(), data, 0, toClean, subRoom);
      }
      // Make the door a top-level object
      NewCompUtil.addEgressComp(data, new IEgressComp[]{searchResult.door});
   }
}
