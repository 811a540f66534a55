package inferno.sim.steering.powerlaw;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccLocator;
import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.AvoidObstacles;
import inferno.sim.steering.inverse.ICostCalc;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.SeekWallSeparation;
import inferno.sim.steering.inverse.Senses;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class PowerLawNavigateMesh implements ISteeringBehavior, Serializable {
    private static final long serialVersionUID = -1176212580497116099L;
    private ISeekCalc d_seek;
    private Steer d_lastSteer;

    public PowerLawNavigateMesh(ISeekCalc seekCalc, ICostCalc... additionalCalcs) {
        d_seek = seekCalc;
        d_lastSteer = null;
    }

    @Override
    public void done(KB kb, OccAgent occ, boolean interrupted){}

    /**
     * The door queue that was queued was crossed at the given time. The implementing code should
     * take whatever internal action it wants associated with crossing the door.
     * @param t
     */
    @Override
    public void doorCrossed(double t, OccAgent a, DoorQueue dq){
        d_seek.doorCrossed(t, a, dq);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent)
            throws LostException {
        return  d_seek.generateSeekCurve(kb, agent);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent){
        return d_seek.getPathFollow(agent);
    }

    @Override
    public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
        //power law parameters
        float k = 11;
        // An int, so t/t0 further down is always done in double because t is a double. The test "t
        // < t0" compares against 3.
        int t0 = 3;

        float radius = 0.23f;   //minimum distance to be regarded as "close"
        float T = 3;            //search radius for nearby agents

        List<OccAgent> avoid = new ArrayList<>();
        // Agent avoidance runs only after the first steer() call. On the first step avoid stays
        // empty, so the crowd scaling below does nothing.
        if (d_lastSteer != null) {
            avoid = world.findOccs(
                    OccLocator.testCyl(
                            agent,
                            T),
                    OccLocator.exclude(
                            agent,
                            Filters.acceptAll()),
                    false);
        }

        int numPeople = avoid.size();

        //retrieve the preferred velocity
        Vector3d prefVel = MoveToGoal.getDesiredVel(seek.curve,agent.getOcc(),world);
        Vector3d pos = new Vector3d( agent.getPos() );

        // Relaxation term (prefVel - vel) / 0.54. For example, a gap of 0.54 m/s gives a force of
        // 1.
        Vector3d force = new Vector3d( Inter.scale( Inter.sub(prefVel,agent.getVel()), (1/0.54) ) ); /*pushes agent to preferred velocity*/

        //sum the agent avoidance behaviour over all nearby agents
        for( OccAgent other : avoid ) {

            //identify the point of closest approach between two agents
            Vector3d otherPos = new Vector3d( other.getPos() );
            //generate all required variables about the other agent
            double distanceSq = Inter.sub(otherPos, pos).lengthSquared();
            double radiusSq = Math.pow(radius + radius, 2);
            //if the agents are currently overlapping
            if (distanceSq < radiusSq){
                //clamp the distance
                radiusSq = Math.pow(radius + radius - Math.sqrt(distanceSq), 2);
            }

            Vector3d w = Inter.sub(otherPos, pos);
            Vector3d v = Inter.sub(agent.getVel(),other.getVel());
            // Time to collision t solves a*t^2 - 2*b*t + c = 0. With d = b^2 - a*c, the earlier
            // root is t = (b - sqrt d)/a.
            double a = v.dot(v);
            double b = w.dot(v);
            double c = w.dot(w) - radiusSq;

            //calculate the discriminant
            double d = b*b-a*c;

            //if there is no real solution no collision
            if( !(d > 0) || (a <= 0.00001 && a >= -0.00001)) {
                continue;
            } else {
                //no collision avoidance for the other agent if
                //the collision would not lie in the future
                d = Math.sqrt(d);
                double t = (b-d)/a;
                if (t <= 0){
                    continue;
                }

                //if we get here a collision with the other agent is predicted at time t
                double first = -k * Math.exp(-(t/t0)) / (a* Math.pow(t,2));
                first *= (2/t + (1.0/t0));

                Vector3d innerSub = Inter.sub(Inter.scale(v,b), Inter.scale(w,a));
                innerSub = Inter.scale(innerSub, 1/d);
                Vector3d totalSub = Inter.sub(v,innerSub);
                force.add(Inter.scale(totalSub,first));

            }

        }

        //TODO
        //could get rid of this closure if I made mySenses and so on occ variables, i can get from OccAgent objects, may be convenient for nested classes
        BiFunction<OccAgent,Boolean,Pair<IAgentBodyShape,IAgentBodyShape>> getGeomBodyShape = (occ, tightGeometry) -> {
            boolean isSafeShape = occ.hasVehicle() && occ.getVehicle().getFreePass();
            IAgentBodyShape geomShape = occ.getGeomCollisionShape(world, false, tightGeometry);
            IAgentBodyShape safeGeomShape = isSafeShape ? occ.getGeomCollisionShape(world, true, tightGeometry) : geomShape;
            return new Pair(safeGeomShape, geomShape);
        };

        Pair<IAgentBodyShape, IAgentBodyShape> geomShapes = getGeomBodyShape.apply(agent, false);

        OccInfo oi = new OccInfo(
                agent,
                agent.getShape(),
                1.0,
                geomShapes.v1,
                geomShapes.v2,
                OccPriority.lower(agent.getOcc().priority),
                Filters.acceptAll(),
                InvSteerUtil.getSteerMeta(agent).raisedPriorityFilter,
                new OccInfo.CachedData(world, agent),
                false);

        double fov = d_seek.getSensingFOV(world, oi);

        List<Senses.AgentFilter> filters = new ArrayList<>();

        //create sensory information
        double wallSenseRadius = SeekWallSeparation.getWallSensingRadius(world, oi, fov);
        double hazardSenseRadius = AvoidObstacles.getSensingRadius(world, oi);
        Senses mySenses = new Senses(world,
                new Senses.Memory(),
                agent,
                seek.curve,
                seek.wallSlider,
                hazardSenseRadius,
                wallSenseRadius,
                filters
        );

        double s = 24;
        Senses.WallHit wallHit = mySenses.senseNearestWallHit(
                world,
                agent.getLoc(),
                agent.getDirFacing(),
                s,
                seek.transientPathFilter,
                oi.shapeGeom,
                oi.shapeGeomDefault
        );


        if( wallHit != null ){
            //choose a point on the nearest wall
            Vector3d near = new Vector3d(wallHit.loc.p);
            Vector3d agentPos = new Vector3d(agent.getLoc().p);
            Vector3d n_w = Inter.sub(near,agentPos);

            double d_w = n_w.lengthSquared();

            //if the agent is travelling away from the wall ignore it
            if( agent.getVel().dot(n_w) < 0 ||  d_w == radius*radius || d_w > 24*24 ){
                //skip collision avoidance for the wall and just go to preffered velocity
            }
            //otherwise do collision avoidance
            else{
                double rad = 0.23;
                // 0.0529 is 0.23 squared. Closer than the agent radius, the layer offset becomes
                // the actual distance to the wall.
                if (d_w < 0.0529){
                    rad = Math.sqrt(d_w);
                }
                //dynamic collisions are colliding when they shave the disc so no point calcing both for same point
                boolean discCollision = false;
                boolean segmentCollision = false;

                //for determing the best collison point
                double t_min = Double.POSITIVE_INFINITY;
                Vector3d o = null;                              //vector of obstacle line
                boolean p1 = true;                              //whether colliding with p1,p2 of a line

                //check the collision with the first end point of the wall
                double distance = distance(pos, wallHit.wall.base.n1.p);
                if (distance <= 1) {
                    discCollision = true;
                    t_min = distance;
                }

                //check the collision with the second end point of the wall
                distance = distance(pos, wallHit.wall.base.n2.p);
                // If both endpoints are within 1 m, the nearer of the two wins.
                if (distance <= 1 && distance < t_min){
                    discCollision = true;
                    t_min = distance;
                    p1 = false;
                }

                //calculate layering line
                Vector3d eh = new Vector3d( wallHit.wall.base.n2.p );
                eh.sub( wallHit.wall.base.n1.p );

                // 2D perpendicular in x/y, with z kept. The wall is offset by rad on each side to
                // give two layered lines.
                Vector3d normal = new Vector3d(-eh.y, eh.x, eh.z);
                normal.normalize();
                normal.scale(rad);

                Vector3d o1_temp = new Vector3d(wallHit.wall.base.n1.p);
                o1_temp.add(normal);

                Vector3d o2_temp = new Vector3d(wallHit.wall.base.n2.p);
                o2_temp.add(normal);

                //generate vector for segments
                Vector3d o_temp = Inter.sub(o2_temp,o1_temp);

                //calculate the determinant of the two line segments
                double D_temp = determinant(agent.getVel(),o_temp);

                //if there is no determinant the two straight lines are parallel and therefore there is no point where they intersect
                if (D_temp == 0){
                    ;
                }
                //otherwise straight lines interset at some point so check if this point is on the layered line
                else {
                    //calculate the inverse determinant
                    double inverseDet = 1 / D_temp;

                    //find distance between listener and the line
                    Vector3d g = new Vector3d(agent.getPos());
                    g.sub(o1_temp);

                    // Cramer's rule on pos + t*vel = o1 + s2*o. s2 in [0,1] means the hit falls
                    // within the segment, and t is the time to reach it.
                    double t = determinant(o_temp, g) * inverseDet;
                    double s2 = determinant(agent.getVel(), g) * inverseDet;

                    //if the listener will reach the layered line sooner than the current intersect, note the time, set collision point, and note it is a segment problem
                    if (t > 0 && s2 >= 0 && s2 <= 1 && t < t_min && t < t0) {
                        t_min = t;
                        o = o_temp;
                        discCollision = false;
                        segmentCollision = true;
                    }
                }

                //calculate layering line
                o1_temp = new Vector3d( wallHit.wall.base.n1.p );
                o1_temp.sub( normal );

                o2_temp = new Vector3d( wallHit.wall.base.n2.p );
                o2_temp.sub( normal );

                //generate vector for segments
                o_temp = Inter.sub(o2_temp,o1_temp);

                //calculate the determinant of the two line segments
                D_temp = determinant(agent.getVel(),o_temp);

                //if there is no determinant the two straight lines are parallel and therefore there is no point where they intersect
                if (D_temp == 0){
                    ;
                }
                //otherwise straight lines interset at some point so check if this point is on the layered line
                else{
                    //calculate the inverse determinant
                    double inverseDet = 1 / D_temp;

                    //find distance between listener and the line
                    Vector3d g = new Vector3d(agent.getPos());
                    g.sub(o1_temp);

                    double t = determinant(o_temp, g) * inverseDet;
                    double s2 = determinant(agent.getVel(), g) * inverseDet;

                    //if the listener will reach the layered line sooner than the current intersect, note the time, set collision point, and note it is a segment problem
                    if (t > 0 && s2 >= 0 && s2 <= 1 && t < t_min && t < t0){
                        t_min = t;
                        o = o_temp;
                        discCollision = false;
                        segmentCollision = true;
                    }
                }

                Vector3d walls = new Vector3d();
                //update velocity of agent to avoid collsion
                if( discCollision ){

                    //calculate the contribution for a collision with the point on the disc
                    //add the contribution to the force
                    if (p1) {
                        Vector3d temp = new Vector3d( agent.getPos() );
                        temp.sub( wallHit.wall.base.n1.p );

                        //find how far away the agent is from the wall
                        distance = distance(pos, wallHit.wall.base.n1.p);

                        //if the wall us closer than one meter, go as fast as possible away
                        if (distance < 1){
                            // Repulsion grows as 1/distance^3 inside 1 m. For example, at 0.5 m
                            // the away vector is scaled by 16.
                            temp.scale( 2 / (distance*distance*distance));
                        }
                        else {
                            temp.scale( 1.5 );
                        }

                        walls.add(temp);

                    } else {
                        Vector3d temp = new Vector3d( agent.getPos() );
                        temp.sub( wallHit.wall.base.n2.p );

                        //find how far away the agent is from the wall
                        distance = distance(pos, wallHit.wall.base.n2.p);

                        //if the wall us closer than one meter, go as fast as possible away
                        if (distance < 1){
                            temp.scale( 2 / (distance*distance*distance));
                        }
                        else {
                            temp.scale( 1.5 );
                        }
                        walls.add(temp);
                    }

                }
                else if( segmentCollision ){
                    double first = k * Math.exp(-(t_min/t0)) * (2/t_min + 1.0/t0 );
                    // The sign of the determinant of vel and o decides which way along the wall
                    // normal the push goes.
                    first /= Math.pow(t_min,2)*determinant(agent.getVel(),o);

                    Vector3d temp = new Vector3d( wallHit.wall.base.n2.p );
                    temp.sub( wallHit.wall.base.n1.p );
                    Vector3d uh = new Vector3d( -temp.y, temp.x, temp.z );
                    uh.scale(first);
                    walls.add(uh);

                }

                force.add(walls);
            }

        }
        //scale the force by the number of nearby agents
        if (numPeople > 4){
            force.scale(0.9);
        }
        if (numPeople > 7){
            force.scale(0.8);
        }
        if (numPeople > 15){
            force.scale(0.66);
        }
        if (numPeople > 19){
            force.scale(0.46);
        }
        if (numPeople > 30){
            force.scale(0.26);
        }
        if (numPeople > 50){
            force.scale(1.1);
        }
        if (numPeople > 80){
            force.scale(1.2);
        }
        if (numPeople > 100){
            force.scale(1.3);
        }

        //update velocity
        prefVel = Inter.add(agent.getVel(), Inter.scale(force, 0.01));
        Vector3d orient = LookAtUtil.orientToTargetIfVisible(world, agent.getOcc().lookAtSource, agent, agent::getVel);

        OccAgent oa = null;
        d_lastSteer = new Steer(null, seek, prefVel, orient, agent.getOcc().priority, 1.0, Filters.rejectAll(), true, true, new OccAgent[]{oa});
        return d_lastSteer;
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent agent) {
        //delegate to the seek behaviour implementation
        return d_seek.getTimeLimit(kb, agent);
    }


    //helper functions
    public double distance(Vector3d a, Point3d p){
        return Math.sqrt( Math.pow(a.x - p.x,2) + Math.pow(a.y - p.y,2) + Math.pow(a.z - p.z,2) );
    }
    public double determinant(Vector3d a, Vector3d b){
        // Z component of the 2D cross product. The z parts of the inputs are ignored.
        return a.x*b.y - a.y*b.x;
    }

    public void clamp(Vector3d v, double maxVel){
        double len = v.length();
        if (len > maxVel){
            double mult = maxVel / len;
            v.scale(mult);
        }
    }
}
