/*
 * Estimates when an event such as a door opening happens, worked out each time it is asked, from
 * the current simulation time and the asking agent. Specific holds an absolute time. Forever never
 * arrives. Offset is measured from the moment of each query. VariableOccSize answers per agent
 * from pickup-node occupancy. Status sorts a result into unknown future, known future or past.
 * isPhysicallyClosed separates estimates that block all other events from ones that block them
 * only logically.
 */
package inferno.elevator;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleSupplier;

/**
 * Estimate of some future time, computed whenever it is needed.
 */
public interface ITimeEstimate {

  enum Status {
    /** A future time we don't know yet */
    FUTURE_UNKNOWN(false),
    /** A future time we know */
    FUTURE_KNOWN(false),
    /** A past time. */
    PAST(true);

    public final boolean past;
    Status(boolean past) {
      this.past = past;
    }
  }

  /**
   * @return Past-ness of time
   */
  Status getStatus(KB kb, OccAgent e);

  /**
   * Either infinity counts as unknown rather than known future. Otherwise a time equal to the
   * current time already counts as PAST: t=10 at time 10 is PAST.
   */
  static Status getStatusFromTime(KB kb, double t) {
    if (Double.isInfinite(t)) {
      return Status.FUTURE_UNKNOWN;
    }
    return kb.getCurrentSimTime() < t ? Status.FUTURE_KNOWN : Status.PAST;
  }

  /**
   * @return Estimate of simulation time of the event.
   */
  double getTime(KB kb, OccAgent e, DoubleSupplier getTransportDepartTimeRem);

  /**
   * @return Whether the estimated event physically excludes all other events, as opposed to only logically
   * excluding them.
   */
  boolean isPhysicallyClosed();

  // ALL ITime IMPLEMENTATIONS
  static class Specific implements ITimeEstimate, Serializable{
    private static final long serialVersionUID = 852920724311182539L;
    /**
     * Absolute simulation time, returned unchanged whatever the current time is.
     */
    private double d_t;

    public Specific(double t) {
      d_t = t;
    }

    @Override
    public Status getStatus(KB kb, OccAgent e) {
      return ITimeEstimate.getStatusFromTime(kb, d_t);
    }

    @Override
    public double getTime(KB kb, OccAgent e, DoubleSupplier getTransportDepartTimeRem) {
      return d_t;
    }

    @Override
    public boolean isPhysicallyClosed() {
      return true;
    }

    @Override
    public String toString() {
      return "t=" + d_t;
    }
  }

  /**
   * Shared instance for an event that never happens. Its time is positive infinity and its status
   * is always unknown future.
   */
  ITimeEstimate FOREVER = new Forever();

  static class Forever implements ITimeEstimate, Serializable {
    private static final long serialVersionUID = 5305759104951693646L;

    @Override
    public Status getStatus(KB kb, OccAgent e) {
      return Status.FUTURE_UNKNOWN;
    }

    @Override
    public double getTime(KB kb, OccAgent e, DoubleSupplier getTransportDepartTimeRem) {
      return Double.POSITIVE_INFINITY;
    }

    @Override
    public boolean isPhysicallyClosed() {
      return true;
    }

    @Override
    public String toString() {
      return "Forever";
    }
  }

  static class Offset implements ITimeEstimate, Serializable {
    private static final long serialVersionUID = 6805030393164715309L;
    /**
     * Offset from the moment of each query, so the time getTime returns moves forward with the
     * clock.
     */
    public final double tOffset;
    public Offset(double tOffset) {
      this.tOffset = tOffset;
    }

    @Override
    public Status getStatus(KB kb, OccAgent e) {
      if (Double.isInfinite(tOffset)) {
        return Status.FUTURE_UNKNOWN;
      }
      // Status depends only on the sign of the offset, not on the clock: a positive offset is
      // known future, and zero or negative is past.
      return tOffset > 0 ? Status.FUTURE_KNOWN : Status.PAST;
    }

    @Override
    public double getTime(KB kb, OccAgent e, DoubleSupplier getTransportDepartTimeRem) {
      return kb.getCurrentSimTime() + tOffset;
    }

    @Override
    public boolean isPhysicallyClosed() {
      return true;
    }

    @Override
    public String toString() {
      return "Offset=" + tOffset;
     }
  }

  /**
   * Per-agent gate on entering an elevator pickup node. It returns 0 when the agent may enter now
   * and infinity when its group can never fit the nominal load. While the node is too full, it
   * returns the current time plus a large fixed offset.
   */
  static class VariableOccSize implements ITimeEstimate, Serializable{
    private static final long serialVersionUID = 1L;
    private ANode d_pickupNode;
    private int d_nominalLoad;
    private DoorQueue d_doorQueue;

    public VariableOccSize(ANode pickupNode, int nominalLoad, DoorQueue doorQueue)
    {
      d_pickupNode = pickupNode;
      d_doorQueue = doorQueue;
      d_nominalLoad = nominalLoad;
    }

    @Override
    public Status getStatus(KB kb, OccAgent agent) {
      // Passes a null supplier, which getTime never reads. A result of 0 reads as PAST whenever
      // the current time is at least 0, meaning open.
      return ITimeEstimate.getStatusFromTime(kb, getTime(kb, agent, null));
    }

    @Override
    public double getTime(KB kb, OccAgent agent, DoubleSupplier getTransportDepartTimeRem) {

      // An agent already on the pickup node is never blocked.
      if(agent.getOcc().curNode == d_pickupNode)
        return 0;

      IFormationLeaderAgent formationLeader = agent.getOcc().formationLeader;
      // A formation leader with a free pass for this door lets the agent through.
      if(formationLeader != null && formationLeader.isFreePassDoor(d_doorQueue))
        return 0;

      // An agent outside any formation that stands for a single occupant skips the capacity check
      // entirely.
      int correspondingOccCount = agent.getCorrespondingOccCount();
      // Just occupant scale
      if(formationLeader == null && correspondingOccCount == 1)
        return 0;

      // Occupants already counted on the node plus those still entering it.
      int curOccCount = d_pickupNode.getCorrespondingNumOccupants() + d_pickupNode.getEnteringCount();

      // Count the formation's occupants that are already entering the pickup node
      int formationOccsInside = 0;
      // A solo agent is treated as a one-member formation, so the same loop applies to it.
      List<OccAgent> formation = formationLeader != null ? formationLeader.getFormation() : Collections.singletonList(agent);
      // Members already entering are added back to the free space because curOccCount includes
      // them. For example: nominal load 10, 8 present or entering (3 of them this formation),
      // formation size 6. Space is 10-8+3=5 and still needed is 6-3=3; since 3<=5, the result is
      // 0. With 11 members the result is infinity.
      for(OccAgent a : formation) {
        if(d_pickupNode.getEnteringAgents().contains(a)) {
          formationOccsInside += a.getCorrespondingOccCount();
        }
      }

      // Do/can we have enough space to enter?
      double maxAvailableOccCount = d_nominalLoad - curOccCount + formationOccsInside;

      // Get our total corresponding occupant size
      int formationCorrespondingOccCount = formationLeader != null ? formationLeader.getFormationCorrespondingOccCount() : agent.getCorrespondingOccCount();

      // Elevator cannot possibly contain the formation
      if(formationCorrespondingOccCount > d_nominalLoad)
        return Double.POSITIVE_INFINITY;

      // Needs to add more than capacity currently permits, so treat the door as closed for now
      if (formationCorrespondingOccCount - formationOccsInside > maxAvailableOccCount)
        return kb.getCurrentSimTime() + 2E06;
      else
        return 0;
    }

    @Override
    public boolean isPhysicallyClosed() {
      // False, so this closure counts as logical rather than physical. It lifts once occupancy
      // frees enough space.
      return false;
    }

    @Override
    public String toString() {
      return "VariableOccSize";
    }
  }
}
