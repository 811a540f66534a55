/*
 * Collects the settings for an action that creates attractors: the attractor set, a location mode
 * and, for fixed placement, a room, its normal and a point. It turns them into a CreateAttractor
 * through create. Each setter returns early when the value is unchanged, and does nothing if
 * lock() fails. Otherwise it stores the value and fires its change keys between pause() and
 * resume(), then calls release(). isValid decides from the same fields whether create may be
 * called, and getName and mustBeLast both go through create.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitPoint3D;

public class CreateAttractorActionBuilder extends ABehaviorActionBuilder {
   /**
    * Fired when the location mode changes, when the location is finalized or when the fixed room,
    * normal or point is replaced, so listeners can refresh location controls.
    */
   public static final Object LOCATION_CHANGED = "CreateAttractorActionBuilder.LOCATION_CHANGED";

   /**
    * Starts empty, so isValid returns false until a non-empty set is given.
    */
   private Set<Attractor> d_attractors = Collections.emptySet();
   private CreateAttractor.LocationMode d_locationMode = CreateAttractor.LocationMode.FOLLOW_OCC;
   /**
    * In FIXED_LOCATION mode the location counts toward validity only after finalizeLoc sets this
    * flag.
    */
   private boolean d_locFinalized;
   private IEgressOccupiable d_room;
   private Vector3d d_roomNormal;
   private UnitPoint3D d_loc;


   public CreateAttractorActionBuilder(MerlinData md) {
      super(md);
   }


   public Set<Attractor> getAttractors() {
      return d_attractors;
   }

   public void setAttractors(Set<Attractor> attractors) {
      if (attractors.equals(d_attractors))
         return;
      if (!lock())
         return;
      d_attractors = attractors;
      pause();
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public CreateAttractor.LocationMode getLocationMode() {
      return d_locationMode;
   }

   public void setLocationMode(CreateAttractor.LocationMode locationMode) {
      if (d_locationMode == locationMode)
         return;
      if (!lock())
         return;
      d_locationMode = locationMode;
      // Switching modes clears finalization, so a fixed location chosen earlier must be confirmed
      // again with finalizeLoc before the builder is valid.
      d_locFinalized = false;
      pause();
      firePropChanged(LOCATION_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public boolean isLocFinalized() {
      return d_locFinalized;
   }

   public void finalizeLoc() {
      if (d_locFinalized)
         return;
      if (!lock())
         return;
      d_locFinalized = true;
      pause();
      firePropChanged(LOCATION_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }

   public UnitPoint3D getFixedLoc() {
      return d_loc;
   }

   public Vector3d getFixedRoomNormal() {
      return d_roomNormal;
   }

   public IEgressOccupiable getFixedRoom() {
      return d_room;
   }

   public void setFixedLoc(IEgressOccupiable room, Vector3d roomNorm, UnitPoint3D loc) {
      // The room is compared by identity, while the point and normal are compared with equals, so
      // an equal but distinct point or normal counts as no change.
      if (room == d_room && loc.equals(d_loc) && roomNorm.equals(d_roomNormal))
         return;
      if (!lock())
         return;
      d_room = room;
      d_loc = loc;
      d_roomNormal = roomNorm;
      pause();
      firePropChanged(LOCATION_CHANGED);
      firePropChanged(VALIDITY);
      resume();
      release();
   }


   @Override
   public boolean isValid() {
      // Every mode needs at least one attractor. FIXED_LOCATION also needs the flag plus all three
      // fixed values, and any other mode is valid with attractors alone.
      if (d_attractors.isEmpty())
         return false;
      if (d_locationMode == CreateAttractor.LocationMode.FIXED_LOCATION)
         return d_locFinalized &&
                d_room != null &&
                d_roomNormal != null &&
                d_loc != null;
      return true;
   }


   @Override
   protected IBehaviorAction create(MerlinData md) {
      // Only fixed mode passes a location, converted to Geometry.LENGTH_UNIT, and it relies on
      // d_loc being non-null as isValid checks. Other modes pass null for point, room and normal.
      if (d_locationMode == CreateAttractor.LocationMode.FIXED_LOCATION)
         return new CreateAttractor(d_attractors, d_locationMode, d_loc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room, d_roomNormal);
      return new CreateAttractor(d_attractors, d_locationMode, null, null, null);
   }

   @Override
   protected void reset() {
      d_attractors = Collections.emptySet();
      d_locationMode = CreateAttractor.LocationMode.FOLLOW_OCC;
      d_room = null;
      d_roomNormal = null;
      d_loc = null;
   }

   @Override
   protected String getName(MerlinData md) {
      // The name comes from a throwaway action built from the current state. In FIXED_LOCATION
      // mode that means d_loc must already be set.
      return create(md).getName();
   }

   @Override
   protected boolean mustBeLast(MerlinData md) {
      // Same throwaway-action path as getName, so the same precondition on d_loc applies.
      return create(md).mustBeLast();
   }

}
