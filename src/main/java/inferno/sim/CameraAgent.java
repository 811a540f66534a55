/*
 * Drives a camera's pan, tilt and zoom over simulation steps through a replaceable modifier.
 * PTZInit fixes an angular frame from the camera as it is at construction (pan axis, zero-pan view
 * direction, tilt axis) and converts between angles in that frame and view and up vectors. On each
 * step preMove asks the current modifier for an UpdatePacket, and update then writes it to the
 * camera, so preMove must run before update for a change to take effect. PTZModifier moves each
 * axis at a constant weighted rate; AimAt steers toward a point and removes itself when done.
 */
package inferno.sim;

import inferno.data2.Camera;
import inferno.geom.Util;

import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class CameraAgent implements Serializable, IAgent {
    static final long serialVersionUID = 1L;
    /**
     * Computes the next camera state for a step of length dt; the camera itself is written later
     * by CameraAgent.update.
     */
    public interface IModifier {
            UpdatePacket modify(KB kb, double dt, CameraAgent cam);
    }

    public static class PTZModifier implements Serializable, IModifier {

        private static final long serialVersionUID = 1593024149981237332L;
        /**
         * Weights scale each axis' maxSpeed and their sign sets the direction: 1 is full speed
         * upward, -1 full speed downward, 0 holds the axis.
         */
        public final double panWt;
        public final double tiltWt;
        public final double zoomWt;

        public PTZModifier(double panWt, double tiltWt, double zoomWt) {
            this.panWt = panWt;
            this.tiltWt = tiltWt;
            this.zoomWt = zoomWt;
        }

        @Override
        public UpdatePacket modify(KB kb, double dt, CameraAgent cam) {
            Camera c = cam.getCamera();
            
            Camera.PTZSpec panSpec = c.get(Camera.PROP_PAN_INFO);
            Camera.PTZSpec tiltSpec = c.get(Camera.PROP_TILT_INFO);
            Camera.PTZSpec zoomSpec = c.get(Camera.PROP_ZOOM_INFO);            
            
            Point3d currLoc = c.get(Camera.PROP_LOC);
            Point3d currRef = c.get(Camera.PROP_REF);
            
            // Current angles are measured in the frame fixed at construction, from the current
            // reference point.
            double[] currPanTilt = cam.d_ptzInit.getPanTiltAngles(c, currRef);            
            double currPan = currPanTilt[0];
            double pan = newVal(dt, currPan, panWt, panSpec);
            double currTilt = currPanTilt[1];
            double tilt = newVal(dt, currTilt, tiltWt, tiltSpec);
            
            // Zoom is stepped as a ratio to initZoom, so zoomSpec's speed and range apply to the
            // ratio: with initZoom 2 and zoom 3 the ratio 1.5 is stepped and clamped, then
            // multiplied back by 2.
            double currZoom = c.get(Camera.PROP_ZOOM).doubleValue() / cam.d_ptzInit.initZoom;
            double newZoom = newVal(dt, currZoom, zoomWt, zoomSpec) * cam.d_ptzInit.initZoom;
            
            Vector3d[] newVecs = cam.d_ptzInit.rotate(pan, tilt);            
            double refDist = currLoc.distance(currRef); // keep ref at this distance
            // The reference point moves to location plus the new unit view direction times the old
            // distance, so only the direction changes.
            Point3d newRef = Util3D.add(currLoc, Util3D.scale(newVecs[0], refDist));
            Vector3d newUp = newVecs[1];
            return new UpdatePacket(currLoc, newRef, newUp, newZoom);
        }

        private static boolean isNan(double... vals) {
            for (double v : vals) {
                if (Double.isNaN(v)) return true;
            }
            return false;
        }

        /**
         * Takes one step and clamps it into the axis range: current 0.5, weight 1, maxSpeed 0.2,
         * dt 0.1 gives 0.52, which becomes 0.51 if rangeMax is 0.51.
         */
        private static double newVal(double dt, double currVal, double valWt, Camera.PTZSpec spec) {
            double newVal = currVal + valWt * spec.maxSpeed * dt;
            if (newVal > spec.rangeMax) {
                newVal = spec.rangeMax;
            } else if (newVal < spec.rangeMin) {
                newVal = spec.rangeMin;
            }
            return newVal;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static class AimAt implements Serializable, IModifier {
        private static final long serialVersionUID = 6566169921335983315L;
        /**
         * The last pan and tilt returned let modify notice when a step produces no change; they
         * start as NaN before the first step.
         */
        private Point3d d_target;
        private double d_lastPan;
        private double d_lastTilt;

        public AimAt(Point3d target) {
            d_target = target;
            d_lastPan = Double.NaN;
            d_lastTilt = Double.NaN;
        }

        private double clamp(double x, double xmin, double xmax) {
            return Math.min(Math.max(xmin, x), xmax);
        }

        /**
         * The step is limited to maxSpeed*slowFactor*dt in either direction, then the result is
         * clamped into the axis range: current 0, target 1, maxSpeed 0.5, factor 1, dt 0.1 gives
         * 0.05.
         */
        private double getNewValue(double current, double target, Camera.PTZSpec spec, double slowFactor, double dt) {
            double panMax = spec.maxSpeed*slowFactor*dt;
            double dPan = target - current;
            dPan = clamp(dPan, -panMax, panMax);
            double pan = current + dPan;
            return clamp(pan, spec.rangeMin, spec.rangeMax);
        }

        /**
         * Moves pan and tilt toward the target's angles, limited by each axis' max speed,
         * with the faster axis slowed so both arrive together.
         */
        @Override
        public UpdatePacket modify(KB kb, double dt, CameraAgent camAgent) {
            Camera c = camAgent.getCamera();
            Point3d currLoc = c.get(Camera.PROP_LOC);
            Point3d currRef = c.get(Camera.PROP_REF);

            double[] currPanTilt = camAgent.d_ptzInit.getPanTiltAngles(c, currRef);
            double[] targetPanTilt = camAgent.d_ptzInit.getPanTiltAngles(c, d_target);
            
            Camera.PTZSpec panSpec = c.get(Camera.PROP_PAN_INFO);
            Camera.PTZSpec tiltSpec = c.get(Camera.PROP_TILT_INFO);
            // Time each axis would need at its full speed to reach the target.
            double tPan = Math.abs(targetPanTilt[0]-currPanTilt[0]) / panSpec.maxSpeed;
            double tTilt = Math.abs(targetPanTilt[1]-currPanTilt[1]) / tiltSpec.maxSpeed;

            double pan = currPanTilt[0];
            double tilt = currPanTilt[1];
            // Slowing the quicker axis makes both arrive together: pan 1 rad at 0.5 needs 2 s,
            // tilt 0.2 rad at 0.4 needs 0.5 s, so pan keeps factor 1 and tilt gets factor 0.25 and
            // also takes 2 s.
            if (0 < tPan && 0 < tTilt) {
                double panSlowFactor = Math.min(1,tPan/tTilt); // how much to slow down pan
                double tiltSlowFactor = Math.min(1,tTilt/tPan); // slow down tilt
                pan = getNewValue(currPanTilt[0], targetPanTilt[0], panSpec, panSlowFactor, dt);
                tilt = getNewValue(currPanTilt[1], targetPanTilt[1], tiltSpec, tiltSlowFactor, dt);
            } else { // at most one axis still has to move
                // Full speed for both; an axis already at its target gets a zero step.
                pan = getNewValue(currPanTilt[0], targetPanTilt[0], panSpec, 1, dt);
                tilt = getNewValue(currPanTilt[1], targetPanTilt[1], tiltSpec, 1, dt);
            }

            Vector3d[] newVecs = camAgent.d_ptzInit.rotate(pan, tilt);
            double refDist = currLoc.distance(currRef); // keep ref at this distance
            Point3d newRef = Util3D.add(currLoc, Util3D.scale(newVecs[0], refDist));
            Vector3d newUp = newVecs[1];

            // finished if we are near the target or two iterations in a row give the same answer
            if ((theUtil.eq0(targetPanTilt[0] - pan, 0.001) && theUtil.eq0(targetPanTilt[1] - tilt, 0.001)) ||
                (theUtil.eq(pan, d_lastPan, 1.e-12) && theUtil.eq(tilt, d_lastTilt, 1.e-12))) {
                // Clearing the modifier inside modify still lets this packet be applied; the next
                // preMove finds no modifier and produces no update.
                camAgent.setModifier(null);
            }
            d_lastPan = pan;
            d_lastTilt = tilt;
            // Location and zoom are kept; only the view direction and up vector change.
            return new UpdatePacket(c.get(Camera.PROP_LOC), newRef, newUp, c.get(Camera.PROP_ZOOM).doubleValue());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Pre-computed stuff for converting angles to pan/tilt

      private static class PTZInit implements Serializable{
        private static final long serialVersionUID = -480611147931147496L;
        
        public final Plane3d tiltPlane0;
        public final Vector3d panRef0;
        public final Vector3d tiltRef0;
        public final double initZoom;

        public PTZInit(Camera cam) {
            initZoom = cam.get(Camera.PROP_ZOOM).doubleValue();
            Vector3d viewVec = Util3D.vectorN(cam.get(Camera.PROP_LOC), cam.get(Camera.PROP_REF));
            Vector3d panAxis = new Vector3d(cam.get(Camera.PROP_PTZ_ORIENT));
            Util3D.safeNormalize(panAxis, 1e-9);
            // The tilt plane passes through the camera location with the pan axis as its normal,
            // so pan is rotation within it and tilt is elevation out of it.
            tiltPlane0 = new Plane3d(panAxis, cam.get(Camera.PROP_LOC));
            
            // compute pan angle reference
            Vector3d panRef0 = Util.project(viewVec, tiltPlane0, true);
            // The initial view projected onto the plane is the zero-pan direction; when the
            // projection is null the camera's up vector is used instead.
            if (panRef0 == null) {
                panRef0 = cam.get(Camera.PROP_UP);
            }
            this.panRef0 = panRef0;
            // Perpendicular to both the pan axis and the zero-pan direction, this is the axis that
            // tilt rotates about.
            tiltRef0 = Util3D.cross(panRef0, panAxis); // right hand rule - infinity is a vector pointing left, and up is right
            Util3D.safeNormalize(tiltRef0, 1e-9);
        }

        /**
         * Convert reference point into pan/tilt angles.
         */
        public double[] getPanTiltAngles(Camera c, Point3d ref) {
            Point3d currLoc = c.get(Camera.PROP_LOC);
            // Tilt is the angle between the view and its projection on the plane, signed by which
            // side of the plane the view points; pan is the signed angle about the pan axis from
            // panRef0 to that projection.
            Vector3d currView = Util3D.vectorN(currLoc, ref);

            // pan is angle of projected vector vs reference pan vec
            Vector3d projectedVec = Util.project(currView, tiltPlane0, true);
            double tiltAngle;
            if (projectedVec == null) { // taking a vertical shot...so singular, so set to vertical
                projectedVec = c.get(Camera.PROP_UP);
                tiltAngle = Math.PI/2;
            } else {
                tiltAngle = projectedVec.angle(currView);
            }
            // tilt is negated if view vector is pointing "up" (against axis)
            Vector3d panAxis = tiltPlane0.getNormal();
            if (currView.dot(panAxis) < 0 ) tiltAngle = -tiltAngle;
            double panAngle = Util3D.angle(panRef0, projectedVec, panAxis);

            return new double[] {panAngle, tiltAngle};
        }

        /**
         * I'm building a pan matrix from the up vec (same axis every time) and tilt from my derived axis
         */
        public Vector3d[] rotate(double panAngle, double tiltAngle) {
            // The rotation is pan times tilt, so when it acts on a vector the tilt about the fixed
            // tiltRef0 is applied first, then the pan about the axis. It turns the pan axis into
            // the new up vector and panRef0 into the new view direction, returned as [view, up].
            Vector3d up = tiltPlane0.getNormal();
            // rotate view vector to new pan/tilt settings
            // first rotate about up
            AxisAngle4d aa = new AxisAngle4d();
            aa.set(up, panAngle);
            Quat4d pan = new Quat4d();
            pan.set(aa);
            // next rotate about the tilt axis
            aa.set(tiltRef0, tiltAngle);
            Quat4d tilt = new Quat4d();
            tilt.set(aa);
            // mul changes pan in place, so rot and pan are the same object from here on.
            Quat4d rot = pan; rot.mul(tilt);
            Matrix4d rotMat = new Matrix4d(); rotMat.set(rot);
            Vector3d newUp = Util3D.xform(rotMat, up);
            Vector3d newView = Util3D.xform(rotMat, panRef0);

            return new Vector3d[]{newView, newUp};
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private final Camera d_cam;
    /**
     * d_update holds the packet between preMove and update; d_modifier is read and written only
     * through the synchronized accessors.
     */
    private final PTZInit d_ptzInit;
    private IModifier d_modifier;
    private UpdatePacket d_update;

    public CameraAgent(Camera cam) {
        d_cam = cam;
        d_modifier = null;
        d_update = null;
        d_ptzInit = new PTZInit(cam);
    }

    public Camera getCamera() {
        return d_cam;
    }

    @Override
    public boolean init(KB kb, Param p) {return false;} // never bail

    @Override
    public boolean isDone() {return false;}

    public synchronized void setModifier(IModifier modifier) {
        d_modifier = modifier;
    }

    public synchronized IModifier getModifier() {
        return d_modifier;
    }

    @Override
    public void preMove(KB kb, Param p, double dt) {
        IModifier modifier = getModifier();
        // The modifier is read once per step; with none set, d_update becomes null and the
        // following update does nothing.
        d_update = (modifier != null) ? modifier.modify(kb,dt,this) : null;
    }

    @Override
    public void update(KB kb, Param p, double dt) {
        if (d_update != null) {
            update(kb, p, dt, d_update);
            // Cleared after use, so a packet is applied only once even if update runs again
            // without a preMove.
            d_update = null;
        }
    }

    /**
     * Writes all four properties from the packet; subclasses can override how the state is
     * applied.
     */
    protected void update(KB kb, Param p, double dt, UpdatePacket update) {
        d_cam.set(Camera.PROP_LOC, update.loc);
        d_cam.set(Camera.PROP_REF, update.ref);
        d_cam.set(Camera.PROP_UP, update.up);
        d_cam.set(Camera.PROP_ZOOM, update.zoom);
    }

    /**
     * A complete new camera state for one step: location, reference point, up vector and zoom.
     */
    private static class UpdatePacket implements Serializable {
        static final long serialVersionUID = 1L;
        public final Point3d loc;
        public final Point3d ref;
        public final Vector3d up;
        public final double zoom;
        public UpdatePacket(Point3d loc, Point3d ref, Vector3d up, double zoom) {
            this.loc = loc;
            this.ref = ref;
            this.up = up;
            this.zoom = zoom;
        }
    }

}
