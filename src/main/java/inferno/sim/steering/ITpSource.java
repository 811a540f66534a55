package inferno.sim.steering;

import inferno.data2.AttractorSim;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/**
 * Mechanism to generalize target type to take TriPoints from
 * essentially anywhere.
 *
 */
public interface ITpSource {

   /**
    * Indicates if TpSource is static.
    *
    * @return True if static.
    */
   public boolean isStatic();


   /**
    * Returns last known TriPoint.
    *
    * @return TriPoint for source.
    */
   public TriPoint getTriPoint();

   /**
    * Determines if sources are functionally equivalent.
    *
    * @param src Source to compare.
    *
    * @return True if sources are functionall equivalent.
    */
   public boolean isEqual(ITpSource src);


   /**
    *
    * TriPoint from a specific agent.
    *
    */
   static class AgentTpSource implements ITpSource, Serializable {

      private static final long serialVersionUID = 1L;
      /**
       * Compared by identity in isEqual, so two sources are equal only when they track the same
       * agent object.
       */
      private final OccAgent d_agent;

      /**
       * Creates source for a particular agent.
       *
       * @param agent Agent where source resides.
       */
      public AgentTpSource(OccAgent agent) {
         d_agent = agent;
      }


      @Override
      public boolean isEqual(ITpSource src) {

         if(src == this) return true;
         // Exact class match keeps an OffsetTpSource from ever equalling a plain AgentTpSource of
         // the same leader, and the reverse.
         if(src == null || !src.getClass().equals(getClass())) return false;

         AgentTpSource asrc = (AgentTpSource) src;
         return asrc.d_agent == d_agent;
      }


      /**
       * Returns the agent where this TriPoint resides.
       *
       * @return Agent.
       */
      public final OccAgent getAgent() {
         return d_agent;
      }


      @Override
      public boolean isStatic() {
         // The agent moves, so callers must re-query the TriPoint rather than cache it.
         return false;
      }


      @Override
      public TriPoint getTriPoint() {
         return d_agent.getLoc();
      }

      @Override
      public String toString() {
         return d_agent.toString();
      }
   }



   /**
    * Source based on a simulation Attractor.
    *
    */
   static class AttractorSource implements ITpSource, Serializable {

      private static final long serialVersionUID = 1L;

      public final AttractorSim attractor;


      /**
       * Creates a TriPoint Source based on an Attractor.
       * @param attractor Attractor being represented.
       */
      public AttractorSource(AttractorSim attractor) {
         this.attractor = attractor;
      }


      @Override
      public boolean isEqual(ITpSource src) {

         if(src == this) return true;
         if(src == null || !src.getClass().equals(getClass())) return false;

         AttractorSource asrc = (AttractorSource) src;
         return asrc.attractor == attractor;
      }


      @Override
      public boolean isStatic() {
         // Static only when the attractor does not track its creator.
         return !attractor.trackCreator;
      }


      @Override
      public TriPoint getTriPoint() {
         return attractor.getLocation();
      }


      @Override
      public String toString() {
         return attractor.name;
      }
   }



   /**
    * Creates a TriPoint source offset from a leading agent toward a follower.
    *
    */
   static class OffsetTpSource extends AgentTpSource {

      private static final long serialVersionUID = 1L;

      private Mesh d_mesh;
      private OccAgent d_follower;
      private double d_distOffLeader;

      /**
       * Creates a TriPointSource offset from a leading agent in the
       * direction of the follower.  If the offset point leaves the
       * leader's triangle, it is carried across the crossed mesh edges
       * (exits are never crossed).
       *
       * @param leader The leading agent.
       * @param m Mesh where leader resides.
       * @param follower The chasing agent.
       * @param distOffLeader Distance to trail leading char.
       */
      public OffsetTpSource(OccAgent leader, Mesh m, OccAgent follower, double distOffLeader) {
         super(leader);
         d_mesh = m;
         d_follower = follower;
         d_distOffLeader = distOffLeader;
      }


      @Override
      public boolean isEqual(ITpSource src) {

         if(src == this) return true;
         if(src == null || !src.getClass().equals(getClass())) return false;

         OffsetTpSource asrc = (OffsetTpSource) src;
         // Leader, follower and distance must all match for two offsets to count as equal.
         return asrc.getAgent() == getAgent() && asrc.d_follower == d_follower
            && asrc.d_distOffLeader == d_distOffLeader;
      }

      @Override
      public TriPoint getTriPoint() {
         TriPoint ptLeader = super.getTriPoint();

         // Direction runs from leader to follower, so the point trails the leader on the
         // follower's side.
         Vector3d v = Util3D.vector(ptLeader.p, d_follower.getPos());
         // If follower and leader share a position this vector is zero and normalizing it gives
         // non-finite components.
         v.normalize();
         v.scale(d_distOffLeader);

         Point3d ptOff = new Point3d(ptLeader.p); ptOff.add(v);

         // Fast path: the offset point stays in the leader's triangle, so no edge walk is needed.
         if(ptLeader.tri.containsExact(ptOff)) {
            return new TriPoint(ptLeader.tri, ptOff);
         }

         try {
            // Walks the offset across mesh edges, with exits rejected so the point never leaves
            // through a door.
            Mesh.EdgeCrossing ecross = d_mesh.getCrossedEdges(
               ptLeader.tri, ptLeader.p, v,
                PathFilters.filterEdges(EdgeFilters.rejectAllExits()), 1.0
            );

            // No crossing result falls back to the leader's own position.
            if(ecross == null) return ptLeader;
            return new TriPoint(ecross.enterLoc.tri, ecross.destPt);
         } catch(Mesh.CrossedEdgesException e) {
            // When the edge walk fails, the follower's own location is used, so the follower sees
            // itself as already at the target.
            return d_follower.getLoc();
         }
      }
   }


   static class BackupTpSource implements ITpSource, Serializable {

      private static final long serialVersionUID = 1L;

      public final ITpSource desired;
      public final ITpSource backup;

      public BackupTpSource(ITpSource desired, ITpSource backup) {
         this.desired = desired;
         this.backup = backup;
      }


      @Override
      public boolean isEqual(ITpSource src) {
         if(src == this) return true;
         if(src == null || !src.getClass().equals(getClass())) return false;

         BackupTpSource asrc = (BackupTpSource) src;
         // Both parts are compared in order; a null desired or backup here throws.
         return asrc.desired.isEqual(desired) && asrc.backup.isEqual(backup);
      }


      @Override
      public boolean isStatic() {
         // Static only if both sources are, since either may be the one returned.
         return desired.isStatic() && backup.isStatic();
      }


      @Override
      public TriPoint getTriPoint() {
         TriPoint tp = desired.getTriPoint();
         // A missing triangle on the desired point means it is off the mesh; the backup is queried
         // only then.
         if(tp.tri == null) return backup.getTriPoint();
         return tp;
      }
   }
}
