package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.OccPriority;
import inferno.data2.seekarea.EdgeSeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Goal that will take control input to determine what the occupant does on the map
 *
 * @see Controls
 *
 */
public class ControlledOccGoal implements IGoal, Serializable {
    static final long serialVersionUID = 1L;

    public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();

    protected ControlledOccGoal() {
    }

    @Override
    public IGoalInstance begin(KB kb, OccAgent agent) {
        return new ControlledOccGoalInstance();
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    protected static class ControlledOccGoalInstance implements IGoalInstance, Serializable {
        static final long serialVersionUID = 1L;

        /**
         * If a behavior crosses an exit door, then we're done
         */
        private ANode d_crossedExit = null;

        @Override
        public IGoal getGoal() {
            return ControlledOccGoal.INSTANCE;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            // A controlled occupant is never interrupted by other goals.
            return false;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            //whenever we leave, exit the map.
            return new EdgeSeekArea(d_crossedExit.getDoorEdges());
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            return (d_crossedExit != null);
        }

        @Override
        public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
            return null;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
            // Any crossing that is not an exit resets the value to null, so only the most recent
            // crossing counts.
            d_crossedExit = (crossedDoor != null && crossedDoor.isExitDoor() ? crossedDoor.getNode() : null);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            return IProgressNote.PROGRESSING;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            return new Controls(occ);
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ) {
            // this goal is not actually interrupted. For interface sake this should
            // describe our current seek area though
            return IGoalInstance.getCurrentAreaAsPoint(kb, occ);
        }

        @Override
        public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
            return new Pair<ISeekArea, Serializable>(
                    IGoalInstance.getCurrentAreaAsPoint(kb, agent),
                    null);
        }
    }

    public static class Controls implements ISteeringBehavior, Serializable {
        private static final long serialVersionUID = 3317538669897715875L;

        private Steer d_steer;

        public Controls(OccAgent oa) {
            // start by standing still, facing the current direction
            d_steer = new Steer(
                    null,
                    null, // no seek curve yet
                    new Vector3d(), // stand still for now
                    oa.getDirFacing(), // aim in our current direction
                    OccPriority.init(1, 0.0),
                    1.0,
                    Filters.acceptAll(), // can collide with everything
                    false,
                    true,
                    new OccAgent[0]);
        }

        @Override
        public void done(KB kb, OccAgent occ, boolean interrupted) {

        }

        @Override
        public double getTimeLimit(KB kb, OccAgent agent) {
            // we continue forever. stop when something else interrupts
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
            // door crossings are ignored
        }

        @Override
        public PathFollow getPathFollow(OccAgent agent) {
            return null;
        }

        @Override
        public SeekCurve generateSeekCurve(KB kb, OccAgent agent) {
            // a basic line seek curve from current position along the occupant's orientation
            LineSeg3D curve = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), agent.getOcc().orient));
            // Exits are rejected so the forward seek curve never plans straight through an exit
            // door.
            return Util.generateSeekCurve(kb, agent, curve, true, EdgeFilters.rejectAllExits());
        }

        @Override
        public synchronized Steer steer(KB world, OccAgent agent, SeekCurve seek) {
            // use what is set
            d_steer = d_steer.applySeek(seek);
            return d_steer;
        }

        public synchronized void set(KB kb, OccAgent agent, Vector3d vel, double turnVel) {
            // normally we use the seek curve from the previous steer
            // however this will be null if we just initialized
            SeekCurve seek = d_steer.seekCurve;
            if (seek == null) {
                // generate the seek curve
                seek = generateSeekCurve(kb, agent);
            }

            // make a new steer with the new velocity
            d_steer = new Steer(
                    null,
                    seek, // previous or newly generated seek curve
                    vel, // new provided velocity
                    turnVel, // set the provided turn velocity
                    d_steer.priority, // continue using the previous priority
                    1.0,
                    d_steer.collisionFilter, // keep the previous collision filter
                    false,
                    true,
                    new OccAgent[0]);
        }
    }
}
