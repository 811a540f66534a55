/*
 * Builds goto behavior actions. The current Type picks which of six action classes create returns:
 * waypoint, elevators, rooms, exits, queues or occupant targets. Each kind keeps its own
 * destination fields, so switching type preserves earlier choices. Each set*Dest setter also
 * switches the type to its own kind and returns early only when the type already matches and the
 * value is equal. Otherwise, under lock(), it fires DEST_CHANGED and VALIDITY between pause() and
 * resume(). isValid applies per-kind rules, validate may show a one-time notice for occupant
 * targets, and getName and mustBeLast read from a throwaway action built by create.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Predicates;

public class GotoActionBuilder extends ABehaviorActionBuilder {
   public static final Object DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED";
   public static final Object ARRIVE_RADIUS_CHANGED = "GotoActionBuilder.ARRIVE_RADIUS_CHANGED";

   /**
    * Each constant selects one case in isValid, validate and create.
    */
   public enum Type {
      WAYPOINT,
      ELEVATORS,
      ROOMS,
      EXITS,
      QUEUES,
      OCC_TARGETS
   }

   private Type d_type;
   private IEgressOccupiable d_room;
   private Vector3d d_roomNormal;
   private UnitPoint3D d_loc;
   private UnitDouble d_arriveRad;
   private Set<Elevator> d_elevators;
   private Floor d_targetFloor;
   private Set<IEgressOccupiable> d_rooms;
   /**
    * Fixed at construction and used by both isValid and create for the ROOMS kind; the
    * two-argument constructor supplies an accept-all filter.
    */
   private final Predicate<? super IEgressOccupiable> d_roomsFilter;
   private Set<OccTarget> d_occTargets;
   private Set<EgressDoor> d_exits;
   private Set<IGotoQueueDestination> d_queues;


   public GotoActionBuilder(MerlinData md, Type initialType) {
      this(md, initialType, Predicates.alwaysTrue());
   }

   public GotoActionBuilder(MerlinData md, Type initialType, Predicate<? super IEgressOccupiable> roomsFilter) {
      super(md);
      d_type = initialType;
      d_room = null;
      // Waypoint defaults are the +Z normal, the origin and a 1.5 m arrive radius, but WAYPOINT
      // stays invalid until a room is supplied.
      d_roomNormal = GeomConstants.VEC3D_ZPOS;
      d_loc = new UnitPoint3D(0., 0., 0., SI.METER);
      d_arriveRad = new UnitDouble(1.5, SI.METER);
      d_elevators = Collections.EMPTY_SET;
      d_targetFloor = null;
      d_rooms = Collections.EMPTY_SET;
      d_occTargets = Collections.emptySet();
      d_roomsFilter = roomsFilter;
      d_exits = Collections.EMPTY_SET;
      d_queues = Collections.EMPTY_SET;
   }


   public void setType(Type type) {
      if (type == d_type)
         return;
      if (!lock())
         return;
      d_type = type;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public void setElevatorDest(Set<Elevator> elevators) {
      // When the type differs, even an equal set switches to ELEVATORS and fires both events.
      if (d_type == Type.ELEVATORS && elevators.equals(d_elevators))
         return;
      if (!lock())
         return;
      d_type = Type.ELEVATORS;
      d_elevators = elevators;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public void setFloorDest(Floor floor) {
      // The floor is compared by identity. Elevators and floor are separate fields under the same
      // ELEVATORS kind, so setting one keeps the other.
      if (d_type == Type.ELEVATORS && d_targetFloor == floor)
         return;
      if (!lock())
         return;
      d_type = Type.ELEVATORS;
      d_targetFloor = floor;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public void setQueueDest(Set<IGotoQueueDestination> queues) {
      if (d_type == Type.QUEUES && queues.equals(d_queues))
         return;
      if (!lock())
         return;
      d_type = Type.QUEUES;
      d_queues = queues;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public Predicate<? super IEgressOccupiable> getRoomsFilter() {
      return d_roomsFilter;
   }

   public void setRoomsDest(Set<IEgressOccupiable> rooms) {
      if (d_type == Type.ROOMS && rooms.equals(d_rooms))
         return;
      if (!lock())
         return;
      d_type = Type.ROOMS;
      d_rooms = rooms;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public void setOccTargetsDest(Set<OccTarget> targets) {
      if (d_type == Type.OCC_TARGETS && targets.equals(d_occTargets))
         return;
      if (!lock())
         return;
      d_type = Type.OCC_TARGETS;
      d_occTargets = targets;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public void setExitsDest(Set<EgressDoor> exits) {
      if (d_type == Type.EXITS && exits.equals(d_exits))
         return;
      if (!lock())
         return;
      d_type = Type.EXITS;
      d_exits = exits;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public void setWaypointDest(IEgressOccupiable room, Vector3d roomNorm, UnitPoint3D loc) {
      // The room is compared by identity, while the point and normal use equals. d_loc is non-null
      // from construction, so the equals call on it is always possible.
      if (d_type == Type.WAYPOINT && d_room == room && d_loc.equals(loc) && d_roomNormal.equals(roomNorm))
         return;
      if (!lock())
         return;
      d_type = Type.WAYPOINT;
      d_room = room;
      d_loc = loc;
      d_roomNormal = roomNorm;
      pause();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }


   public Type getType() {
      return d_type;
   }

   public Set<Elevator> getElevators() {
      return d_elevators;
   }

   public Floor getTargetFloor() {
      return d_targetFloor;
   }

   public Set<IEgressOccupiable> getRooms() {
      return d_rooms;
   }

   public Set<OccTarget> getOccTargets() {
      return d_occTargets;
   }

   public Set<EgressDoor> getExits() {
      return d_exits;
   }

   public UnitPoint3D getDestLoc() {
      return d_loc;
   }

   public Vector3d getRoomNormal() {
      return d_roomNormal;
   }

   public IEgressOccupiable getRoom() {
      return d_room;
   }

   public Set<IGotoQueueDestination> getQueues() {
      return d_queues;
   }

   public void setArriveRadius(UnitDouble rad) {
      // No equality check and no pause/resume. Only ARRIVE_RADIUS_CHANGED fires, since isValid
      // does not read the radius, and the radius reaches only GotoWaypoint.
      if (!lock())
         return;
      d_arriveRad = rad;
      firePropChanged(ARRIVE_RADIUS_CHANGED);
      release();
   }

   public UnitDouble getArriveRadius() {
      return d_arriveRad;
   }


   @Override
   public boolean isValid() {
      switch (d_type) {
         case WAYPOINT:
            // WAYPOINT needs a room. ELEVATORS, EXITS and OCC_TARGETS are valid even with empty
            // sets. ROOMS is valid if GotoRooms.getAnyAllowed accepts the filter or rooms are
            // chosen, and QUEUES needs at least one queue.
            return d_room != null;
         case ELEVATORS:
            return true;
         case ROOMS:
            return GotoRooms.getAnyAllowed(d_roomsFilter) || !d_rooms.isEmpty();
         case EXITS:
            return true;
         case QUEUES:
            return !d_queues.isEmpty();
         case OCC_TARGETS:
            return true;
         default:
            return false;
      }
   }

   @Override
   protected boolean validate(Component c) {
      switch (d_type) {
         case OCC_TARGETS:
            // The notice appears only while the preference is true, and the method returns true in
            // every case, so the dialog informs but never blocks creation.
            if (MerlinPrefs.get(MerlinPrefs.SHOW_OCCTARGET_RESERVATION_MSG).booleanValue()) {
               guiCheckBox doNotShowAgain = new guiCheckBox(Intl.intl("Do not show this message again"));
               guiPanel msg = new guiPanel();
               GridBagHelper gb = new GridBagHelper(msg);
               gb.addRow(
                     new Object[]{"<html>" +
                                  Intl.intl("Occupants will hold a reservation for their chosen target until the next<br><b>Abandon Occ Targets</b> action.")});
               gb.addRow(new Object[]{doNotShowAgain, 0});
               gb.finalizeRows();

               JOptionPane.showMessageDialog(guiUtil.getWindow(c), msg,
                                             Intl.intl("Target Reservations"),
                                             JOptionPane.INFORMATION_MESSAGE);
               // The preference is written only when the box is checked, which stops the notice
               // from showing again.
               if (doNotShowAgain.isSelected())
                  MerlinPrefs.set(MerlinPrefs.SHOW_OCCTARGET_RESERVATION_MSG, Boolean.valueOf(false));
            }
            return true;
         default:
            return true;
      }
   }


   @Override
   protected IBehaviorAction create(MerlinData md) {
      switch (d_type) {
         case WAYPOINT:
            // The waypoint point is converted to Geometry.LENGTH_UNIT, while the arrive radius is
            // passed with its own unit.
            return new GotoWaypoint(null, d_loc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room, d_roomNormal,
                                    d_arriveRad);
         case ELEVATORS:
            return new GotoElevators(d_elevators, d_targetFloor);
         case ROOMS:
            return new GotoRooms(d_roomsFilter, d_rooms);
         case EXITS:
            return new GotoExits(d_exits);
         case QUEUES:
            return new GotoQueue(d_queues);
         case OCC_TARGETS:
            // Occupant targets get an accept-all filter rather than d_roomsFilter. Distance and
            // priority preferences are copied from this builder's own properties via get, so they
            // must be set here to take effect.
            GotoOccTarget gotoOccTarget = new GotoOccTarget(Predicates.alwaysTrue(), d_occTargets);
            gotoOccTarget.set(GotoOccTarget.PROP_DIST_PREF, get(GotoOccTarget.PROP_DIST_PREF));
            gotoOccTarget.set(GotoOccTarget.PROP_PRIORITY_PREF, get(GotoOccTarget.PROP_PRIORITY_PREF));
            return gotoOccTarget;
      }// end of switch()
      // Reached only when d_type matches no case. With assertions disabled, the method returns
      // null.
      assert false;
      return null;
   }// end of create()

   @Override
   public void reset() {
      // Clears the set destinations and target floor only; type, waypoint room, point, normal and
      // arrive radius keep their values.
      d_rooms = Collections.EMPTY_SET;
      d_occTargets = Collections.EMPTY_SET;
      d_elevators = Collections.EMPTY_SET;
      d_targetFloor = null;
      d_exits = Collections.EMPTY_SET;
      d_queues = Collections.EMPTY_SET;
   }


   @Override
   protected String getName(MerlinData md) {
      // Building a throwaway action means the name follows the current type and its destination
      // fields.
      return create(md).getName();
   }

   @Override
   protected boolean mustBeLast(MerlinData md) {
      return create(md).mustBeLast();
   }
}
